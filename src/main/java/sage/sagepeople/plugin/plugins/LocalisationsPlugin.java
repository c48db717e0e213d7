/*
 * Receives a translations map over the translations channel and stores it in a Localisations
 * object. That object is the shared instance unless one is passed to the constructor. Only the set
 * method is handled, and bad or missing data get an error reply instead.
 */
package sage.sagepeople.plugin.plugins;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import sage.sagepeople.plugin.core.shared.Localisations;
import sage.sagepeople.plugin.events.LocalisationEvents;

public class LocalisationsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel methodChannel;

    /**
     * Fixed at construction; every set call writes into this same object.
     */
    private final Localisations localisations;
    static final String METHOD_CHANNEL_IDENTIFIER = "com.sage.people/translations";
    static final String TRANSLATIONS = "translations";

    public LocalisationsPlugin() {
        localisations = Localisations.getInstance();
    }

    public LocalisationsPlugin(Localisations localisations) {
        this.localisations = localisations;
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals(LocalisationEvents.set)) {
            setLocalisations(call, result);
        } else {
            result.notImplemented();
        }
    }

    private void setLocalisations(MethodCall call, MethodChannel.Result result) {
        try {
            // Through erasure this assignment checks only that the argument is a HashMap, not that
            // its keys and values are strings; any other type throws ClassCastException.
            HashMap<String, String> translations = call.argument(TRANSLATIONS);
            // Null when the call carries no translations key.
            if (translations == null) {
                LocalisationsError.NO_DATA.record(result);
            } else {
                // Success is only sent after the translations are stored.
                localisations.setTranslations(translations);
                result.success(null);
            }
        } catch (ClassCastException e) {
            LocalisationsError.BAD_DATA_WRONG_TYPE.record(result);
        }
    }

    static class LocalisationsError {
        /**
         * Both errors share this code and differ only in message.
         */
        private static final String TRANSLATIONS_SET_FAILED = "translations_set_failed";

        static final PlatformError BAD_DATA_WRONG_TYPE = new PlatformError(TRANSLATIONS_SET_FAILED, "Wrong data type for translations (expected Map<String, String>)");
        static final PlatformError NO_DATA = new PlatformError(TRANSLATIONS_SET_FAILED, "No data for translations");
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL_IDENTIFIER);
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clearing the handler stops further calls; the Localisations object keeps its
        // translations.
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }
}
