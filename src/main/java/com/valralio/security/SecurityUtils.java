/*
 * Static helpers that map a uid to its package names and a package to the SHA-1 hex digests of its
 * signing certificates, the inputs CountPartVerifier compares.
 */
package com.valralio.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SecurityUtils {

    /**
     * The private constructor together with abstract keeps the class from being instantiated or
     * subclassed from outside.
     */
    private SecurityUtils() {}

    public static List<String> getPackageNames(Context context, int uid) {
        PackageManager pm = context.getPackageManager();
        // Several packages can share one uid, so callers check each name in this list. A uid with no
        // installed package gives an empty list.
        String[] packageNames = pm.getPackagesForUid(uid);
        return packageNames == null ? new ArrayList<String>() : Arrays.asList(packageNames);
    }

    /**
     * Returns one hash per signature. An unknown package is logged and gives an empty list, so the
     * caller finds no match for it.
     */
    public static List<String> getKeyHash(Context context, String packageName) {
        List<String> hashList = new ArrayList<>();

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            for (Signature s : packageInfo.signatures) {
                // A fresh digest for each signature keeps the hashes independent; each SHA-1
                // result is 20 bytes, written as 40 hex characters.
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(s.toByteArray());
                hashList.add(HexUtil.toHexString(md.digest()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hashList;
    }
}
