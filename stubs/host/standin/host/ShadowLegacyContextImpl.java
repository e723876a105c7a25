package standin.host;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host stand-in (Robolectric stands in for Android): Robolectric refuses every implicit service
 * intent, where Android refuses them only for apps that target Lollipop or later and lets older
 * ones through with a warning. This app targets SDK 15 and starts the C2DM registration service
 * implicitly, so the host follows Android's rule here.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowLegacyContextImpl extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		} else if (service.getComponent() == null && service.getPackage() == null) {
			// Android's warning also appends a short caller trace.
			Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
		}
	}
}
