/*
 * Collects the parts through setters and joins them in build(). Parameters always come out in the
 * fixed order link, apn, amv, ibi, imv, st, sd, si, whatever order the setters were called in.
 */
package com.dorvabex.viralhunt.utils;

import android.net.Uri;

/**
 * Builds a long dynamic link:
 * https://domain/?link=…&amp;apn=…&amp;amv=…&amp;ibi=…&amp;imv=…&amp;st=…&amp;sd=…&amp;si=…, each value
 * URL-encoded; a value left null is left out.
 */
public class LinkBuilder {

    private String domain;
    private String link;
    private String apn;
    private String amv;
    private String ibi;
    private String imv;
    private String st;
    private String sd;
    private String si;

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public void setAmv(String amv) {
        this.amv = amv;
    }

    public void setIbi(String ibi) {
        this.ibi = ibi;
    }

    public void setImv(String imv) {
        this.imv = imv;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public void setSd(String sd) {
        this.sd = sd;
    }

    public void setSi(String si) {
        this.si = si;
    }

    public String build() {
        // The domain goes in as given, with no encoding.
        StringBuilder url = new StringBuilder("https://" + domain + "/?");
        String[][] params = {{"link", link}, {"apn", apn}, {"amv", amv}, {"ibi", ibi}, {"imv", imv},
                {"st", st}, {"sd", sd}, {"si", si}};
        for (String[] param : params) {
            if (param[1] != null) {
                // An ampersand goes before every parameter except the first, e.g. with only link
                // and apn set the query is link=…&apn=…. With none set, the URL ends at the
                // question mark.
                if (url.charAt(url.length() - 1) != '?') {
                    url.append('&');
                }
                // Uri.encode escapes reserved characters, so a link with its own ? and = stays one
                // value.
                url.append(param[0]).append('=').append(Uri.encode(param[1]));
            }
        }
        return url.toString();
    }
}
