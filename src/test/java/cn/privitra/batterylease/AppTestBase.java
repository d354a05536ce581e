package cn.privitra.batterylease;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.privitra.batterylease.bean.ClientUser;
import cn.privitra.batterylease.http.RetrofitUtils;
import cn.privitra.batterylease.service.UserService;
import cn.privitra.batterylease.util.SharedPreferencesUtil;
import cn.privitra.batterylease.wxapi.WXPayEntryActivity;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.yuyh.library.imgsel.ImgSelActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import stubserver.LeaseServer;

/**
 * Shared by the app's tests: the server stand-in where the base-URL setting points, the main
 * looper (the app's answers arrive from other threads), the logged-in user and the WeChat app's
 * part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.FileImageDecoder.class)
public abstract class AppTestBase {
    protected static final String MOBILE = "13800000001";

    protected LeaseServer server;
    protected Application app;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() {
        server = LeaseServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Stops every screen a test started, so none stays subscribed to the payment events. */
    @After
    public void stopScreens() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    @After
    public void networkUp() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    /**
     * Takes the network down until the test ends: new connections go through a proxy at a closed
     * port and fail, and the open idle ones are closed.
     */
    protected static void networkDown() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.nonProxyHosts", "");
        Client.get().connectionPool().evictAll();
    }

    private static class Client extends RetrofitUtils {
        static OkHttpClient get() {
            return (OkHttpClient) getRetrofit().callFactory();
        }
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    /** Runs the main looper until done holds. */
    protected static void await(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in through the app's own service and stores the user as the app's login does. */
    protected LeaseServer.User user(int status) {
        UserService.code(MOBILE).toBlocking().first();
        ClientUser cu = UserService.login(MOBILE, server.lastCode(MOBILE), 1).toBlocking().first().data;
        SharedPreferencesUtil.saveData(app, "userid", cu.getId());
        LeaseServer.User user = server.users.get(cu.getId());
        user.status = status;
        return user;
    }

    /** Plays the WeChat app: a pay response reaches the entry activity through the SDK. */
    protected void pay(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG;
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The view under root that shows this text. */
    protected static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the view that opens the image picker, chooses the picture put in the pictures folder
     * and hands the picker's result back to the screen; returns the picture's bytes.
     */
    protected static byte[] pick(Activity screen, int viewId) throws IOException {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Path picture = Files.copy(Paths.get("src/main/res/drawable/complted.png"),
                new File(pictures, "idcard.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        screen.findViewById(viewId).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        ImgSelActivity picker = Robolectric.buildActivity(ImgSelActivity.class, request.intent).setup().get();
        ((View) find(picker.getWindow().getDecorView(), "idcard.png").getParent()).performClick();
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        return Files.readAllBytes(picture);
    }

    /**
     * Robolectric's image decoder can't read a file descriptor, which ImageView.setImageURI uses
     * for a file on Android 15; this hands it the file as a stream, which it reads.
     */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                              ImageDecoder.Source src) throws IOException {
            return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[4096], src);
        }
    }

    /** The class name of the screen that the app started last. */
    protected static String next(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
