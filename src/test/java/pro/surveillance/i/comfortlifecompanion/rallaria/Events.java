package pro.surveillance.i.comfortlifecompanion.rallaria;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A RallariaDeviceListener that records each call as its name, followed by the call's second
 * argument where it has one (the message, record list, status or version).
 */
final class Events {

    final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    final RallariaDevice.RallariaDeviceListener listener = (RallariaDevice.RallariaDeviceListener) Proxy.newProxyInstance(
            RallariaDevice.class.getClassLoader(), new Class[]{RallariaDevice.RallariaDeviceListener.class}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Events";
                }
                calls.add(method.getName() + (args.length > 1 ? " " + args[args.length - 1] : ""));
                return null;
            });

    /** Waits up to 10 s for a call that starts with that text and returns it, or null. */
    String await(String start) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            synchronized (calls) {
                for (String call : calls) {
                    if (call.startsWith(start)) {
                        return call;
                    }
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    int count(String start) {
        synchronized (calls) {
            return (int) calls.stream().filter(call -> call.startsWith(start)).count();
        }
    }
}
