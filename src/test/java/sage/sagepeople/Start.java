package sage.sagepeople;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * The start: launches MainActivity as Android does, then plays the Dart side from a file of calls,
 * one a line: {@code <channel> <method> <JSON arguments, may be empty>}. Run on demand with
 * {@code mvn -q test -Dtest=Start -Dcalls=<file>}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        try (ActivityController<MainActivity> controller = Host.launch()) {
            DartExecutor dart = Host.dart(controller.get());
            int seen = 0;
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                // The line is split into at most three parts, so the JSON may contain spaces.
                // Blank lines and lines with only a channel are skipped.
                String[] parts = line.trim().split("\\s+", 3);
                if (parts.length < 2) {
                    continue;
                }
                Object arguments = parts.length > 2 ? Host.fromJson(new JSONTokener(parts[2]).nextValue()) : null;
                DartExecutor.Reply reply = Host.await(dart.send(parts[0], parts[1], arguments));
                System.out.println("> " + line.trim() + "\n< " + reply);
                List<DartExecutor.Call> calls = dart.getCallsToDart();
                // Only the calls made since the previous line are printed; seen counts the calls
                // already shown.
                for (DartExecutor.Call call : calls.subList(seen, calls.size())) {
                    System.out.println("dart received: " + call);
                }
                seen = calls.size();
            }
        }
    }
}
