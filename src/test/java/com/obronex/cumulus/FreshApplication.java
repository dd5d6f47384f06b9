/*
 * Resets shared state by reflection: the private static singleton fields are nulled or replaced
 * one by one, and then CumulusApplication's own startup runs over them.
 */
package com.obronex.cumulus;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.mdg.DominionClient;
import com.obronex.cumulus.mdg.MdgLibClient;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.cumulus.util.DominionRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * The app as a new process starts it (robolectric.properties names it): the singletons an earlier
 * test left in this JVM are dropped before the app's own onCreate runs.
 */
public class FreshApplication extends CumulusApplication {

    @Override
    public void onCreate() {
        // ConnectManager is stopped only when preferences are present, and before its singleton
        // reference is dropped below.
        if (getPreferences() != null) {
            ConnectManager.getInstance().stop();
        }
        clear(HouseManager.class, "instance");
        clear(AccountManager.class, "instance");
        clear(StatusModel.class, "instance");
        clear(MdgLibClient.class, "instance");
        clear(DominionClient.class, "ourInstance");
        clear(MdgProxy.class, "instance");
        // MdgProxy's backend is dropped as well, and its control state is set back to
        // control_not_desired rather than null.
        clear(MdgProxy.class, "realBackend");
        set(MdgProxy.class, "controlState", null, com.obronex.cumulus.mdg.ControlState.control_not_desired);
        try {
            // DominionRequest gets a new object from its private no-argument constructor rather
            // than null.
            Constructor<DominionRequest> request = DominionRequest.class.getDeclaredConstructor();
            request.setAccessible(true);
            set(DominionRequest.class, "INSTANCE", null, request.newInstance());
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the run at startup instead of leaving old state
            // behind.
            throw new AssertionError(e);
        }
        // This runs last, so the app's own startup sees the cleared fields.
        super.onCreate();
    }

    private static void clear(Class<?> type, String field) {
        set(type, field, null, null);
    }

    /**
     * target is null for the static fields used here.
     */
    private static void set(Class<?> type, String name, Object target, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
