// Stand-in for Firebase Dynamic Links' short link (see FirebaseDynamicLinks): with no shortening service,
// the short link is the long link itself.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class ShortDynamicLink {

    private final Uri link;

    ShortDynamicLink(Uri link) {
        this.link = link;
    }

    public Uri getShortLink() {
        return link;
    }
}
