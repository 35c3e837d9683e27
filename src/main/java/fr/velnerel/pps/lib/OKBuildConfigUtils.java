/*
 * Reads a named public static field from the host app's generated BuildConfig class by reflection,
 * so the library can tell whether the app was built for debugging. isDebugContext asks
 * getBuildConfigValue for DEBUG, which looks in the context's package and then in its parent
 * package through getFieldForPackage.
 */
package fr.velnerel.pps.lib;

import android.content.Context;

import java.lang.reflect.Field;

public class OKBuildConfigUtils {

    private static Object getBuildConfigValue(Context context, String name) {
        String packageName = context.getPackageName();
        Object value = packageName;
        try {
            value = getFieldForPackage(packageName, name);
        } catch (ClassNotFoundException e) {
            //noinspection ConstantConditions
            String parentPackageName = packageName.substring(0, packageName.lastIndexOf('.'));
            // When the package has no BuildConfig class, as with a suffixed package such as
            // a.b.debug, the lookup retries in the parent a.b, and any failure there becomes an
            // IllegalStateException.
            try {
                value = getFieldForPackage(parentPackageName, name);
            } catch (Exception exception) {
                throw new IllegalStateException(exception.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A missing field or denied access gives null.
            value = null;
        }
        return value;
    }

    private static Object getFieldForPackage(String parentPackageName, String name) throws ClassNotFoundException, NoSuchFieldException,
            IllegalAccessException {
        Class<?> clazz = Class.forName(parentPackageName + ".BuildConfig");
        Field field = clazz.getField(name);
        // The null receiver works because BuildConfig fields are static.
        return field.get(null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static boolean isDebugContext(Context context) {
        try {
            return (Boolean) getBuildConfigValue(context, "DEBUG");
        } catch (NullPointerException e) {
            // Unboxing a null result throws NullPointerException, reported here with the context.
            throw new IllegalStateException("Can't find BuildConfig.DEBUG in context " + context.toString());
        }
    }
}
