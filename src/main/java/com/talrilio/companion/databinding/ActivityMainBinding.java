/*
 * Wraps the views of the activity_main layout so callers reach them as typed fields instead of
 * looking them up by ID. inflate builds the view tree and passes its top view to bind, which finds
 * each required child, throws if any is absent, and packs them into one immutable instance.
 * Callers show getRoot as the screen content and then use the public fields.
 */
package com.talrilio.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrilio.companion.R;

/**
 * View binding for activity_main.xml.
 * Provides the field names matching the layout's view IDs.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * The top view of the layout must be a ScrollView, since bind casts to it.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final EditText pairingCodeInput;

    @NonNull
    public final Button registerButton;

    @NonNull
    public final CheckBox locationConsent;

    @NonNull
    public final Button startSharingButton;

    @NonNull
    public final Button stopSharingButton;

    /**
     * Private, so every instance comes from bind after each view has been found.
     */
    private ActivityMainBinding(
            @NonNull ScrollView rootView,
            @NonNull TextView statusText,
            @NonNull EditText pairingCodeInput,
            @NonNull Button registerButton,
            @NonNull CheckBox locationConsent,
            @NonNull Button startSharingButton,
            @NonNull Button stopSharingButton) {
        this.rootView = rootView;
        this.statusText = statusText;
        this.pairingCodeInput = pairingCodeInput;
        this.registerButton = registerButton;
        this.locationConsent = locationConsent;
        this.startSharingButton = startSharingButton;
        this.stopSharingButton = stopSharingButton;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand that inflates without a parent and leaves the view unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // Passing false makes inflate return the layout's own top view rather than the parent,
        // while a non-null parent still supplies its layout parameters.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true the parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // One variable is reused for each lookup so the error message can name whichever view was
        // missing.
        int id;
        // The checks run in a fixed order, so when several views are missing only the first of
        // them, starting with locationConsent, is reported.
        id = R.id.locationConsent;
        // A null result means no descendant of rootView carries this ID.
        CheckBox locationConsent = ViewBindings.findChildViewById(rootView, id);
        // The full resource name in the message points straight at the layout entry that does not
        // match.
        if (locationConsent == null) throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));

        id = R.id.pairingCodeInput;
        EditText pairingCodeInput = ViewBindings.findChildViewById(rootView, id);
        if (pairingCodeInput == null) throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));

        id = R.id.registerButton;
        Button registerButton = ViewBindings.findChildViewById(rootView, id);
        if (registerButton == null) throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));

        id = R.id.startSharingButton;
        Button startSharingButton = ViewBindings.findChildViewById(rootView, id);
        if (startSharingButton == null) throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));

        id = R.id.statusText;
        TextView statusText = ViewBindings.findChildViewById(rootView, id);
        if (statusText == null) throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));

        id = R.id.stopSharingButton;
        Button stopSharingButton = ViewBindings.findChildViewById(rootView, id);
        if (stopSharingButton == null) throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));

        // The cast throws a ClassCastException if the layout's top view is not a ScrollView.
        return new ActivityMainBinding(
                (ScrollView) rootView,
                statusText,
                pairingCodeInput,
                registerButton,
                locationConsent,
                startSharingButton,
                stopSharingButton);
    }
}
