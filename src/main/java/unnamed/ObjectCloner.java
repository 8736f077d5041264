/*
 * Calls an object's public clone method through reflection, giving a copy typed like the argument.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ObjectCloner {
    public static <T> T cloneObject(T object) throws CloneNotSupportedException {
        if(object == null) return null;
        // Null gives null; a non-Cloneable object fails before any reflection.
        if(false == (object instanceof Cloneable)) throw new CloneNotSupportedException();
        Class clazz = object.getClass();
        Method method;
        try
        {
            // getMethod finds public methods only, so a class that keeps Object's protected clone
            // ends in NoSuchMethodError.
            method = clazz.getMethod("clone", (Class[]) null);
        }
        catch(NoSuchMethodException exception)
        {
            throw new NoSuchMethodError(exception.getMessage());
        }
        try
        {
            return (T) method.invoke(object, (Object[]) null);
        }
        catch(InvocationTargetException exception)
        {
            Throwable cause = exception.getCause();
            // A CloneNotSupportedException thrown by clone is rethrown unwrapped; any other cause
            // becomes an Error.
            if(cause instanceof CloneNotSupportedException) throw (CloneNotSupportedException)cause;
            throw new Error("Unexpected exception", cause);
        }
        catch(IllegalAccessException exception)
        {
            throw new IllegalAccessError(exception.getMessage());
        }
    }
}
