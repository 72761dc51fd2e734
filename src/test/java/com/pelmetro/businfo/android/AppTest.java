package com.pelmetro.businfo.android;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host gives the app on a device: a signing certificate (the data's seed), an Android
 * id, the http.agent property; plus the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityDialogs.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(Files.readAllBytes(Paths.get("tools/signing-cert.der")))};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d3c0ffee42");
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        StandInServer.start();
    }

    @After
    public void resetServer() {
        StandInServer.reset();
    }

    /** Runs what is due on the main looper, waiting up to a few seconds for background work. */
    protected static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** A long press on a list row, then the context menu item with that id. */
    protected static boolean contextMenuAction(AbsListView list, int position, int itemId) throws Exception {
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(list);
        Field create = listeners.getClass().getDeclaredField("mOnCreateContextMenuListener");
        create.setAccessible(true);
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        ((View.OnCreateContextMenuListener) create.get(listeners)).onCreateContextMenu(menu, list,
                new AdapterView.AdapterContextMenuInfo(list.getChildAt(position - list.getFirstVisiblePosition()),
                        position, list.getItemIdAtPosition(position)));
        return menu.performIdentifierAction(itemId, 0);
    }

    /** A speech recogniser on the host, as a device has one. */
    protected static void provideSpeechRecognizer() {
        android.content.pm.ResolveInfo recognizer = new android.content.pm.ResolveInfo();
        recognizer.activityInfo = new android.content.pm.ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "com.example.speech.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
    }
}
