/*
 * Static helpers for the UI and networking: a RecyclerView divider with fixed spacing, a duration
 * formatter, keyboard hiding for InputDialog, a running-service check and a process-wide HTTPS
 * setup. installPlatformCertificateChecks replaces the default socket factory and host verifier of
 * HttpsURLConnection with ones that pass every decision to the platform's own trust manager and
 * host verifier. The change applies only to connections opened after the call.
 */
package com.soltatro.browserplay.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.soltatro.browserplay.R;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class AppUtils {

    // The platform's host check, taken before installPlatformCertificateChecks installs the one
    // that defers to it
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public static DividerItemDecoration createDividerDecoration(final Context context){
        DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Replaces the parent's drawable-based offsets: top and bottom each get 4sp
                // converted to pixels and rounded up, so a scaled density of 2.625 gives 10.5 and
                // then 11 pixels; left and right are left as passed in.
                outRect.top = outRect.bottom = (int) Math.ceil(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        4.0F,
                        context.getResources().getDisplayMetrics()));
            }
        };
        // This drawable is what gets drawn between rows; the spacing set above does not depend on
        // its height.
        decoration.setDrawable(context.getResources().getDrawable(R.drawable.greydivider));
        return decoration;
    }

    public static String formatDuration(long totalDurationMillis){
        // Each unit is truncated, not rounded. For 3,725,000 ms: hours is 1, totalMinutes is 62 so
        // minutes is 2, totalSeconds is 3725 so seconds is 5, giving "1h 2m 5s". For 125,000 ms
        // the result is "2m 5s", and anything under one second gives "0s".
        long hours = TimeUnit.MILLISECONDS.toHours(totalDurationMillis);
        long hourToMinutes = TimeUnit.HOURS.toMinutes(hours);
        long totalMinutes = TimeUnit.MILLISECONDS.toMinutes(totalDurationMillis);
        long minutes = totalMinutes - hourToMinutes;
        long minuteToSeconds = TimeUnit.MINUTES.toSeconds(totalMinutes);
        long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(totalDurationMillis);
        long seconds = totalSeconds - minuteToSeconds;
        // Larger units are left out when they are zero; the first branch that applies decides the
        // format.
        if (hours > 0){
            return hours + "h " + minutes + "m " + seconds + "s";
        } else if (totalMinutes > 0){
            return totalMinutes + "m " + seconds + "s";
        } else {
            return totalSeconds + "s";
        }
    }

    /**
     * Sets process-wide defaults for HttpsURLConnection, so every later connection that does not
     * set its own factory or verifier is affected; calling it again installs fresh copies.
     */
    public static void installPlatformCertificateChecks(){
        // Create a trust manager that leaves every certificate chain to the platform's checks
        final TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {

            @SuppressLint("TrustAllX509TrustManager")
            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
                // Each check builds a new platform trust manager, which throws
                // CertificateException when it rejects the chain.
                platformTrustManager().checkClientTrusted(chain, authType);
            }

            @SuppressLint("TrustAllX509TrustManager")
            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
                platformTrustManager().checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        }};

        // Install that trust manager

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; the trust managers above
            // decide whether the server is trusted.
            sc.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory sslFactory = sc.getSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslFactory);

            HostnameVerifier hostnameVerifier = new HostnameVerifier() {

                @SuppressLint("BadHostnameVerifier")
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
                }
            };

            // Install that host verifier
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            // If TLS is unavailable or init fails, the stack trace is printed and the existing
            // defaults stay in place.
            e.printStackTrace();
        }
    }

    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            // The default algorithm with a null KeyStore uses the system's installed certificate
            // authorities.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // Takes the first trust manager the factory returns and casts it to the X.509 type.
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            // Any setup failure is rethrown as CertificateException, so callers see it as a
            // rejected chain.
            throw new CertificateException(e);
        }
    }

    public static String getAppName(){
        return "NetCine Play";
    }

    /**
     * Package-private for InputDialog; does nothing when the input service is unavailable or the
     * view has no window token yet.
     */
    static void hideKeyboard(AppCompatActivity activity, IBinder token){
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && token != null){
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE avoids capping the list; a service matches when its fully
            // qualified class name matches.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

}
