package app.bookdetail;

import android.os.Bundle;

import d1.y0_2;

import w3.j;

public final class ModeResultListener implements j, y0_2 {
    public final QBooksFragment owner;

    public ModeResultListener(QBooksFragment owner) {
        this.owner = owner;
    }

    @Override
    public void b(String s, Bundle bundle) {
        String mode = bundle.getString("mode");
        // A result bundle without a mode falls back to "all", with no extra argument.
        if (mode == null) {
            mode = "all";
        }
        owner.setCatalogMode(mode, null);
    }
}
