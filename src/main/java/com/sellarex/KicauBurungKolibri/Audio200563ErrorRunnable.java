/*
 * Runs on the owner screen when track info cannot be read: it closes the progress dialog and shows
 * a long toast saying so.
 */
package com.sellarex.KicauBurungKolibri;

import android.widget.Toast;

final class Audio200563ErrorRunnable implements Runnable {

    final Audio200563 owner;

    Audio200563ErrorRunnable(Audio200563 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio200563.PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
