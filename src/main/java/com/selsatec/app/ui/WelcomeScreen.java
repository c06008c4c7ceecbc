/*
 * Builds the dialog's content from the dialog_welcome layout and lets its btnStart button close
 * the dialog through dismiss().
 */
package com.selsatec.app.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsatec.app.R;

/**
 * First-run welcome dialog (a framework DialogFragment, shown once by MainActivity). Its button
 * closes it.
 */
public class WelcomeScreen extends DialogFragment {

    /**
     * A public empty constructor lets the framework re-create the fragment when it restores state.
     */
    public WelcomeScreen() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // dialog itself.
        View view = inflater.inflate(R.layout.dialog_welcome, container, false);
        view.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
