/*
 * Offers one mixer whose proxied methods return a silent Clip from getLine, true for
 * isLineSupported and identity equality. Every other call gets false, zero, an empty array or
 * null, unlike a real mixer with working lines.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the audio device these machines lack: a silent Java Sound mixer whose clips accept
 * every call, so MicroEmulator's players open and start on a machine without sound hardware.
 */
public class SilentAudioDevice extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("test", "test", "silent mixer for tests", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) silent(Mixer.class);
    }

    static Object silent(Class<?> type) {
        return Proxy.newProxyInstance(SilentAudioDevice.class.getClassLoader(), new Class<?>[] {type},
                new InvocationHandler() {
                    public Object invoke(Object self, Method method, Object[] args) {
                        String name = method.getName();
                        Class<?> result = method.getReturnType();
                        if (name.equals("getLine")) {
                            return silent(Clip.class);
                        } else if (name.equals("getMixerInfo")) {
                            return INFO;
                        } else if (name.equals("isLineSupported")) {
                            return Boolean.TRUE;
                        } else if (name.equals("equals")) {
                            return self == args[0];
                        } else if (name.equals("hashCode")) {
                            return System.identityHashCode(self);
                        } else if (result == boolean.class) {
                            return Boolean.FALSE;
                        } else if (result == int.class) {
                            return 0;
                        } else if (result == long.class) {
                            return 0L;
                        } else if (result == float.class) {
                            return 0f;
                        } else if (result.isArray()) {
                            return java.lang.reflect.Array.newInstance(result.getComponentType(), 0);
                        }
                        return name.equals("toString") ? "silent " + type.getSimpleName() : null;
                    }
                });
    }
}
