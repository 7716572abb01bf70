// Stand-in for the GL device (GL20): draws nothing, hands out increasing ids, reports shaders compiled,
// programs linked and validated, answers "" for strings and 0/false otherwise.
package standin;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import com.badlogic.gdx.graphics.GL20;

public final class GL20StandIn {
    private static int nextId = 1;

    private GL20StandIn() {
    }

    public static GL20 create() {
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (proxy, method, args) -> {
            String name = method.getName();
            Class<?> type = method.getReturnType();
            if (name.startsWith("glGen") || name.startsWith("glCreate")) {
                if (type == int.class) return nextId++;
                for (Object a : args) if (a instanceof IntBuffer) {
                    IntBuffer ids = (IntBuffer) a;
                    for (int i = 0, n = (Integer) args[0]; i < n; i++) ids.put(ids.position() + i, nextId++);
                }
                return null;
            }
            // This reports GL_TRUE for compile, link and validate status whatever the source,
            // where a real GL driver reports the actual result.
            if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) && ((Integer) args[1] == GL20.GL_COMPILE_STATUS
                    || (Integer) args[1] == GL20.GL_LINK_STATUS || (Integer) args[1] == GL20.GL_VALIDATE_STATUS)) {
                IntBuffer out = (IntBuffer) args[2];
                out.put(out.position(), GL20.GL_TRUE);
                return null;
            }
            if (name.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
            if (type == String.class) return "";
            if (type == int.class) return 0;
            if (type == boolean.class) return false;
            if (type == float.class) return 0f;
            return null;
        });
    }
}
