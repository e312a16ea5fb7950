// The start: a short stand-in for the APICloud engine (the host, not rebuilt here), run under
// Robolectric. It sets up an Activity as the page, builds each module named in assets/uzmap/module.json
// with a UZWebView of that page, and reads calls from standard input, one a line:
//   <module> <method> <JSON args>    calls jsmethod_<method>, or jsmethod_<method>_sync
//   wait <ms>                        goes on running that long
// and prints every answer a module gives, and each url that a WebView has newly loaded.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleHost {
    private static final String END = "\u0000end";

    /** One answer of a module, as the JS side gets it; sync answers are "return". */
    public static class Answer {
        public final int call;
        public final String module;
        public final String method;
        public final String kind;
        public final JSONObject ret;
        public final JSONObject err;
        public final boolean last;

        Answer(int call, String module, String method, String kind, JSONObject ret, JSONObject err, boolean last) {
            this.call = call;
            this.module = module;
            this.method = method;
            this.kind = kind;
            this.ret = ret;
            this.err = err;
            this.last = last;
        }

        @Override
        public String toString() {
            return module + " " + method + " " + kind + " " + ret + (err == null ? "" : " " + err)
                    + (kind.equals("return") ? "" : last ? " final" : " more");
        }
    }

    /** How long a call waits, with nothing arriving, for its final answer. */
    public long quietMillis = 3000;
    public Activity page;
    public final Map<String, Object> modules = new LinkedHashMap<>();
    public final List<Activity> launched = new ArrayList<>();
    public final List<String> loaded = new ArrayList<>();
    public final List<Answer> answers = new ArrayList<>();
    private final BlockingQueue<Answer> arrived = new LinkedBlockingQueue<>();
    private final Map<WebView, String> lastUrls = new IdentityHashMap<>();
    private int calls;
    private long clock = System.currentTimeMillis();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ModuleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Reads calls from standard input until it ends. */
    @Test
    public void serve() throws Exception {
        start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
                // input ended
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        for (String line; !END.equals(line = lines.poll(10, TimeUnit.MILLISECONDS)); ) {
            try {
                call(line == null ? "wait 50" : line.trim());
            } catch (RuntimeException | JSONException e) {
                System.out.println("host error: " + e);
            }
        }
    }

    /** Sets up the page and builds each module that module.json names. */
    public void start() throws Exception {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView webView = new UZWebView(page);
        page.setContentView(webView);
        JSONArray registered;
        try (InputStream in = page.getAssets().open("uzmap/module.json")) {
            registered = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (int i = 0; i < registered.length(); i++) {
            JSONObject module = registered.getJSONObject(i);
            modules.put(module.getString("name"),
                    Class.forName(module.getString("class")).getConstructor(UZWebView.class).newInstance(webView));
        }
    }

    /** Runs one line of input and answers what arrived while it ran, printing each answer. */
    public List<Answer> call(String line) throws Exception {
        String[] parts = line.split("\\s+", 3);
        if (parts[0].isEmpty()) {
            return new ArrayList<>();
        }
        int id = ++calls;
        List<Answer> answers = new ArrayList<>();
        if (parts[0].equals("wait")) {
            run(answers, id, Long.parseLong(parts[1]), false);
            return answers;
        }
        Object module = modules.get(parts[0]);
        if (module == null || parts.length < 2) {
            System.out.println("host error: no module " + parts[0] + " or no method");
            return answers;
        }
        String name = parts[0];
        String method = parts[1];
        UZModuleContext context = new UZModuleContext(parts.length > 2 ? parts[2] : "{}",
                (success, ret, err, last) -> arrived.add(new Answer(id, name, method, success ? "success" : "error", ret, err, last)));
        Method async = find(module, "jsmethod_" + method);
        Method sync = find(module, "jsmethod_" + method + "_sync");
        try {
            if (async != null) {
                async.invoke(module, context);
            } else if (sync != null) {
                arrived.add(new Answer(id, name, method, "return", new JSONObject(String.valueOf(sync.invoke(module, context))), null, true));
            } else {
                System.out.println("host error: " + name + " has no method " + method);
                return answers;
            }
        } catch (InvocationTargetException e) {
            System.out.println("host error: " + name + " " + method + " threw " + e.getCause());
        }
        run(answers, id, quietMillis, true);
        return answers;
    }

    private static Method find(Object module, String name) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                return method;
            }
        }
        return null;
    }

    /**
     * Keeps the main looper running and prints what arrives: for millis, or, when untilFinal, until
     * call id's final answer or until millis pass with nothing arriving.
     */
    private void run(List<Answer> answers, int id, long millis, boolean untilFinal) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            launchStartedActivities();
            reportLoadedUrls();
            Answer answer = arrived.poll(10, TimeUnit.MILLISECONDS);
            if (answer != null) {
                System.out.println(answer);
                answers.add(answer);
                this.answers.add(answer);
                if (untilFinal) {
                    deadline = System.currentTimeMillis() + millis;
                }
                if (untilFinal && answer.call == id && answer.last) {
                    break;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        reportLoadedUrls();
    }

    private void launchStartedActivities() throws ClassNotFoundException {
        List<Activity> starters = new ArrayList<>(launched);
        starters.add(page);
        for (Activity starter : starters) {
            for (Intent intent; (intent = shadowOf(starter).getNextStartedActivity()) != null; ) {
                Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                launched.add(Robolectric.buildActivity(activity, intent).setup().get());
            }
        }
    }

    private void reportLoadedUrls() {
        reportLoadedUrls("page", page.getWindow().getDecorView());
        for (Activity activity : launched) {
            reportLoadedUrls(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        }
    }

    private void reportLoadedUrls(String owner, View view) {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null && !url.equals(lastUrls.put((WebView) view, url))) {
                System.out.println(owner + " loaded " + url);
                loaded.add(owner + " " + url);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                reportLoadedUrls(owner, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
