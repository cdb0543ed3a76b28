/*
 * Runnable that closes the owner's loading-track-info dialog and shows a long toast saying the
 * track info could not be obtained.
 */
package com.sellarex.KicauBurungKolibri;

import android.widget.Toast;

/**
 * Reports that the track info could not be obtained.
 */
final class Audio200575ErrorRunnable implements Runnable {
    final Audio200575 owner;

    Audio200575ErrorRunnable(Audio200575 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio200575.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
