package by.peltelin.softwarecashdesk.fiscaltoken;

import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Test stand-in for the token driver and its value interfaces: each method answers what the test
 * put under its name (a Throwable is thrown) and the last arguments of every call are kept.
 */
public final class FakeHidFiscalToken implements InvocationHandler {
    public final Map<String, Object> answers = new HashMap<>();
    public final Map<String, Object[]> calls = new HashMap<>();

    public static <T> T of(Class<T> type, FakeHidFiscalToken handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    public IHidFiscalToken token() {
        return of(IHidFiscalToken.class, this);
    }

    public FakeHidFiscalToken answer(String method, Object value) {
        answers.put(method, value);
        return this;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        calls.put(method.getName(), args);
        Object answer = answers.get(method.getName());
        if (answer instanceof Throwable) {
            throw (Throwable) answer;
        }
        if (answer == null && method.getReturnType() == int.class) {
            return 0;
        }
        return answer;
    }
}
