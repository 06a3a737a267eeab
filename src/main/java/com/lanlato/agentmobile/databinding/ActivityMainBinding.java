/*
 * Gives typed, final references to the views of the activity_main layout so callers avoid repeated
 * lookups by ID. Both inflate overloads build the layout and pass its top view to bind. bind finds
 * each required view once and hands them all to the private constructor, and it also works on a
 * view that is already inflated. getRoot returns the CoordinatorLayout at the top of the layout.
 */
package com.lanlato.agentmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanlato.agentmobile.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * bind casts the inflated view to CoordinatorLayout, so a layout whose top view is another
     * type fails there with a ClassCastException.
     */
    private final CoordinatorLayout rootView;

    /**
     * Each public field is set once in the constructor and is never null, because bind only builds
     * an instance after every lookup has succeeded.
     */
    public final MaterialButton btnClearAll;
    public final MaterialButton btnTestPush;
    public final LinearLayout layoutEmptyState;
    public final RecyclerView recyclerMessages;
    public final SwipeRefreshLayout swipeRefresh;
    public final LinearLayout topBar;
    public final TextView txtConnectionStatus;

    /**
     * Private so bind is the only entry point, and bind only calls it once every argument has been
     * found.
     */
    private ActivityMainBinding(CoordinatorLayout rootView,
                                MaterialButton btnClearAll,
                                MaterialButton btnTestPush,
                                LinearLayout layoutEmptyState,
                                RecyclerView recyclerMessages,
                                SwipeRefreshLayout swipeRefresh,
                                LinearLayout topBar,
                                TextView txtConnectionStatus) {
        this.rootView = rootView;
        this.btnClearAll = btnClearAll;
        this.btnTestPush = btnTestPush;
        this.layoutEmptyState = layoutEmptyState;
        this.recyclerMessages = recyclerMessages;
        this.swipeRefresh = swipeRefresh;
        this.topBar = topBar;
        this.txtConnectionStatus = txtConnectionStatus;
    }

    @NonNull
    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the inflated view gets no layout parameters from a container and is not
     * attached anywhere.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false keeps LayoutInflater's result as the layout's own top view rather than
        // parent, while parent still supplies matching layout parameters; when attachToParent is
        // true, parent must be non-null because addView is called on it.
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View view) {
        // Holds the ID currently being looked up, so a failure names the first missing view; if
        // btnClearAll and btnTestPush are found but layoutEmptyState is not, the exception carries
        // the resource name of R.id.layoutEmptyState.
        int id;

        id = R.id.btnClearAll;
        MaterialButton btnClearAll = ViewBindings.findChildViewById(view, id);
        if (btnClearAll != null) {
            id = R.id.btnTestPush;
            MaterialButton btnTestPush = ViewBindings.findChildViewById(view, id);
            if (btnTestPush != null) {
                id = R.id.layoutEmptyState;
                LinearLayout layoutEmptyState = ViewBindings.findChildViewById(view, id);
                if (layoutEmptyState != null) {
                    id = R.id.recyclerMessages;
                    RecyclerView recyclerMessages = ViewBindings.findChildViewById(view, id);
                    if (recyclerMessages != null) {
                        id = R.id.swipeRefresh;
                        SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(view, id);
                        if (swipeRefresh != null) {
                            id = R.id.topBar;
                            LinearLayout topBar = ViewBindings.findChildViewById(view, id);
                            if (topBar != null) {
                                id = R.id.txtConnectionStatus;
                                TextView txtConnectionStatus = ViewBindings.findChildViewById(view, id);
                                if (txtConnectionStatus != null) {
                                    return new ActivityMainBinding(
                                            (CoordinatorLayout) view,
                                            btnClearAll,
                                            btnTestPush,
                                            layoutEmptyState,
                                            recyclerMessages,
                                            swipeRefresh,
                                            topBar,
                                            txtConnectionStatus
                                    );
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only after a null lookup; getResourceName turns the numeric ID into its readable
        // resource name for the message.
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }
}
