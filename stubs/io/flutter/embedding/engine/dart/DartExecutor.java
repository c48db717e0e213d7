// Stand-in for the Flutter engine (a host program, not served from a registry): the engine's
// messenger with the Dart end played by its caller. send() makes a method call as Dart would and
// returns its reply; every call that Java makes on Dart is kept in getCallsToDart().
package io.flutter.embedding.engine.dart;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<Call> callsToDart = new ArrayList<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        synchronized (callsToDart) {
            callsToDart.add(new Call(channel, method, arguments));
        }
    }

    /** Calls from Dart arrive on the platform thread, as this is called; a plugin may reply later. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, StandardMessageCodec.INSTANCE.copy(arguments)), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
        return reply;
    }

    public List<Call> getCallsToDart() {
        synchronized (callsToDart) {
            return new ArrayList<>(callsToDart);
        }
    }

    /** A method that Java invoked on Dart. */
    public static final class Call {
        public final String channel;
        public final String method;
        public final Object arguments;

        Call(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** What Dart receives for one call; a reply is given once. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        private synchronized void answer() {
            if (answered) {
                throw new IllegalStateException("This call was answered before");
            }
            answered = true;
        }

        @Override
        public void success(Object result) {
            answer();
            value = StandardMessageCodec.INSTANCE.copy(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer();
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public void notImplemented() {
            answer();
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (!answered) {
                return "no reply yet";
            }
            if (notImplemented) {
                return "not implemented";
            }
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
        }
    }
}
