package com.solmeno.go;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Test host: does what Android does at app start and Robolectric 4.18.1 leaves out, creating each
 * content provider the manifest declares (highest initOrder first), so FirebaseInitProvider
 * initialises Firebase from the google_* values.
 */
public class TestApp extends Application {
    @Override public void onCreate() {
        // FirebaseApp instances are static, and every test starts a new application.
        FirebaseApp.clearInstancesForTest();
        try {
            ProviderInfo[] providers = getPackageManager()
                .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo info : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name)
                    .getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
            }
        } catch (Exception e) {
            throw new IllegalStateException("providers of the manifest", e);
        }
        super.onCreate();
    }
}
