/*
 * Gives typed references to the views of one item_agent_message row, built the same way as the
 * main screen binding. inflate creates the row layout and calls bind, which looks up the copy
 * icon, the link button and the four text views. bind then passes them with the LinearLayout root
 * to the private constructor, so every public field is non-null once an instance exists.
 */
package com.lanlato.agentmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanlato.agentmobile.R;

public final class ItemAgentMessageBinding implements ViewBinding {
    /**
     * bind casts the inflated view to LinearLayout, so a row layout with a different top view type
     * fails with a ClassCastException.
     */
    private final LinearLayout rootView;

    /**
     * Declared as ImageView although named like a button, so callers only get ImageView methods on
     * it.
     */
    public final ImageView btnItemCopy;
    public final MaterialButton btnOpenLink;
    public final TextView txtBody;
    public final TextView txtSource;
    public final TextView txtTime;
    public final TextView txtTitle;

    private ItemAgentMessageBinding(LinearLayout rootView,
                                    ImageView btnItemCopy,
                                    MaterialButton btnOpenLink,
                                    TextView txtBody,
                                    TextView txtSource,
                                    TextView txtTime,
                                    TextView txtTitle) {
        this.rootView = rootView;
        this.btnItemCopy = btnItemCopy;
        this.btnOpenLink = btnOpenLink;
        this.txtBody = txtBody;
        this.txtSource = txtSource;
        this.txtTime = txtTime;
        this.txtTitle = txtTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemAgentMessageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemAgentMessageBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false the returned view is the row itself, while parent still supplies
        // layout parameters; the row is added to parent only when attachToParent is true, and that
        // case needs a non-null parent.
        View view = inflater.inflate(R.layout.item_agent_message, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemAgentMessageBinding bind(@NonNull View view) {
        // Tracks the ID being looked up so the exception reports the first missing view; if only
        // txtTime is absent, the checks for btnItemCopy through txtSource pass and the message
        // names R.id.txtTime.
        int id;

        id = R.id.btnItemCopy;
        ImageView btnItemCopy = ViewBindings.findChildViewById(view, id);
        if (btnItemCopy != null) {
            id = R.id.btnOpenLink;
            MaterialButton btnOpenLink = ViewBindings.findChildViewById(view, id);
            if (btnOpenLink != null) {
                id = R.id.txtBody;
                TextView txtBody = ViewBindings.findChildViewById(view, id);
                if (txtBody != null) {
                    id = R.id.txtSource;
                    TextView txtSource = ViewBindings.findChildViewById(view, id);
                    if (txtSource != null) {
                        id = R.id.txtTime;
                        TextView txtTime = ViewBindings.findChildViewById(view, id);
                        if (txtTime != null) {
                            id = R.id.txtTitle;
                            TextView txtTitle = ViewBindings.findChildViewById(view, id);
                            if (txtTitle != null) {
                                return new ItemAgentMessageBinding(
                                        (LinearLayout) view,
                                        btnItemCopy,
                                        btnOpenLink,
                                        txtBody,
                                        txtSource,
                                        txtTime,
                                        txtTitle
                                );
                            }
                        }
                    }
                }
            }
        }

        // Reached only after a null lookup; the message shows the resource name rather than the
        // raw integer.
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }
}
