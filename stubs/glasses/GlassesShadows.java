/*
 * Stand-in for the Meta DAT SDK's device side (stubs/glasses): Robolectric shadows of the DAT entry
 * points the app calls, since the real SDK needs native code, the companion app and a paired pair
 * of glasses. Each routes to GlassesStandIn (the stand-in glasses and companion app). Also the
 * phone's JPEG encoder behind android.graphics.YuvImage, which is native in Android and absent under
 * Robolectric, done with the JVM's ImageIO. The tests and the start command load these through
 * src/test/resources/robolectric.properties (shadows=). Java, because DeviceSession and the device
 * manager are built past constructors that take the SDK's internal types.
 */
package com.obrotix.thrallvision.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.YuvImage;
import androidx.activity.result.contract.ActivityResultContract;
import com.meta.wearable.dat.camera.Camera;
import com.meta.wearable.dat.camera.types.StreamConfiguration;
import com.meta.wearable.dat.core.Wearables;
import com.meta.wearable.dat.core.internal.device.DeviceManager;
import com.meta.wearable.dat.core.internal.session.ConnectionTelemetry;
import com.meta.wearable.dat.core.internal.session.SessionManager;
import com.meta.wearable.dat.core.selectors.DeviceSelector;
import com.meta.wearable.dat.core.session.DeviceSession;
import com.meta.wearable.dat.core.session.DeviceSessionState;
import com.meta.wearable.dat.core.types.DatResult;
import com.meta.wearable.dat.core.types.Device;
import com.meta.wearable.dat.core.types.DeviceIdentifier;
import com.meta.wearable.dat.core.types.DeviceSessionError;
import com.meta.wearable.dat.core.types.Permission;
import com.meta.wearable.dat.core.types.PermissionError;
import com.meta.wearable.dat.core.types.PermissionStatus;
import com.meta.wearable.dat.core.types.RegistrationError;
import com.meta.wearable.dat.core.types.RegistrationState;
import com.meta.wearable.dat.core.types.WearablesError;
import com.meta.wearable.qpl3p.IQPLLogger;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class GlassesShadows {
    private GlassesShadows() {}

    private static GlassesStandIn glasses() {
        return GlassesStandIn.INSTANCE;
    }

    /** Wearables, the SDK's entry object. */
    @Implements(value = Wearables.class, isInAndroidSdk = false)
    public static class ShadowWearables {
        private static DeviceManager deviceManager;

        @Implementation
        public DatResult<Unit, WearablesError> initialize(Context context) {
            return DatResult.Companion.success(Unit.INSTANCE);
        }

        @Implementation
        public StateFlow<RegistrationState> getRegistrationState() {
            return glasses().getRegistrationState();
        }

        @Implementation
        public Flow<RegistrationError> getRegistrationErrorStream() {
            return glasses().getRegistrationErrors();
        }

        @Implementation
        public StateFlow<Set<DeviceIdentifier>> getDevices() {
            return glasses().getDevices();
        }

        @Implementation
        public Map<DeviceIdentifier, StateFlow<Device>> getDevicesMetadata() {
            return glasses().metadata();
        }

        @Implementation
        public DatResult<DeviceSession, DeviceSessionError> createSession(DeviceSelector selector) {
            return glasses().createSession();
        }

        @Implementation
        public void startRegistration(Activity activity) {
            glasses().startRegistration();
        }

        @Implementation
        public Object checkPermissionStatus(Permission permission, Continuation<?> continuation) {
            return glasses().permissionStatus(permission);
        }

        /** AutoDeviceSelector's constructor reads the SDK's device manager: an idle one, with no link. */
        @Implementation
        public DeviceManager getDeviceManager$fbandroid_java_com_meta_wearable_dat_core_core() {
            return deviceManager();
        }

        static DeviceManager deviceManager() {
            if (deviceManager == null) deviceManager = new DeviceManager();
            return deviceManager;
        }
    }

    /** A session on the stand-in glasses: its state, start and stop. */
    @Implements(value = DeviceSession.class, isInAndroidSdk = false)
    public static class ShadowDeviceSession {
        @RealObject private DeviceSession real;
        private final MutableStateFlow<DeviceSessionState> state = StateFlowKt.MutableStateFlow(DeviceSessionState.IDLE);

        /** Builds a session on [device]; the SDK's collaborators it is handed stay idle, as the shadow replaces its body. */
        public static DeviceSession create(DeviceIdentifier device, StateFlow<Device> deviceInfo) {
            IQPLLogger noLogging = (IQPLLogger) Proxy.newProxyInstance(IQPLLogger.class.getClassLoader(), new Class<?>[] {IQPLLogger.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
            SessionManager manager = new SessionManager(ShadowWearables.deviceManager(), "stand-in", id -> id.getIdentifier(), () -> false, null);
            return new DeviceSession(device, UUID.randomUUID().toString(), GlobalScope.INSTANCE, manager, ended -> Unit.INSTANCE,
                new ConnectionTelemetry(device, noLogging), deviceInfo);
        }

        @Implementation
        protected void __constructor__(DeviceIdentifier device, String sessionId, CoroutineScope scope, SessionManager manager,
                                       Function1 onEnded, ConnectionTelemetry telemetry, StateFlow deviceInfo) {}

        @Implementation
        public StateFlow<DeviceSessionState> getState() {
            return state;
        }

        @Implementation
        public void start() {
            glasses().startSession(state);
        }

        @Implementation
        public void stop() {
            glasses().stopSession(real, state);
        }
    }

    /** The camera extension of a session (top-level addCamera). */
    @Implements(className = "com.meta.wearable.dat.camera.SessionCameraExtensionsKt", isInAndroidSdk = false)
    public static class ShadowSessionCameraExtensions {
        @Implementation
        public static DatResult<Camera, DeviceSessionError> addCamera(DeviceSession session, StreamConfiguration configuration) {
            return glasses().addCamera(session, configuration);
        }
    }

    /** The camera-permission request, answered by the stand-in companion app's consent screen. */
    @Implements(value = Wearables.RequestPermissionContract.class, isInAndroidSdk = false)
    public static class ShadowRequestPermissionContract {
        @Implementation
        public ActivityResultContract.SynchronousResult<DatResult<PermissionStatus, PermissionError>> getSynchronousResult(Context context, Permission permission) {
            DatResult<PermissionStatus, PermissionError> status = glasses().permissionStatus(permission);
            return status.getOrNull() == PermissionStatus.Granted.INSTANCE ? new ActivityResultContract.SynchronousResult<>(status) : null;
        }

        @Implementation
        public Intent createIntent(Context context, Permission permission) {
            return glasses().consentIntent(permission);
        }

        @Implementation
        public DatResult<PermissionStatus, PermissionError> parseResult(int resultCode, Intent data) {
            return glasses().consentResult(resultCode, data);
        }
    }

    /** YuvImage's JPEG compression (native in Android). */
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {
        @RealObject private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            return glasses().compressNv21(real.getYuvData(), real.getYuvFormat(), real.getHeight(), real.getStrides(), rectangle, quality, stream);
        }
    }
}
