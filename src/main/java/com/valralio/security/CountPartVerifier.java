/*
 * Decides whether a calling uid belongs to a package signed with one of a fixed set of trusted
 * certificate hashes. It compares each package's signature hashes from SecurityUtils against that
 * list. A positive result is cached for the last verified uid only, so a repeat check of that uid
 * skips the package lookup, while any other uid is checked again.
 */
package com.valralio.security;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CountPartVerifier implements VerifierInterface {

    private final List<String> validHashes;

    private final Context context;
    private boolean verified = false;
    private int verifiedUid = -1;

    public CountPartVerifier(Context c, List<String> trustedVendorHashes) {
        this.context = c;
        // The list is copied, so later changes to the caller's list do not affect verification.
        this.validHashes = new ArrayList<>(trustedVendorHashes);
    }

    private boolean matchesVerifiedUid(int uid) {
        return verified && verifiedUid == uid;
    }

    private void markVerified(int uid) {
        verified = true;
        verifiedUid = uid;
    }

    /**
     * Any one match between any package of the uid and any trusted hash is enough. A uid with no
     * packages, or no match, returns false and leaves the cache as it was.
     */
    @Override
    public boolean isValid(int uid) {
        if (matchesVerifiedUid(uid)) {
            return true;
        }

        List<String> cpPackageNames = SecurityUtils.getPackageNames(context, uid);
        for (String packageName : cpPackageNames) {
            List<String> vendorHashes = SecurityUtils.getKeyHash(context, packageName);
            for (String vendorHash : vendorHashes) {
                for (String trustedHash : validHashes) {
                    if (trustedHash.equals(vendorHash)) {
                        markVerified(uid);
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
