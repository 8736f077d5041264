/*
 * Keeps one process-wide Android Context: constructing an instance stores it, and getAppContext
 * throws a RuntimeException until one has been stored.
 */
package unnamed;

import android.content.Context;

public class AppContextHolder {
    public static Context appContext;
    public AppContextHolder(Context context){
        appContext=context;
    }
    public static Context getAppContext(){
        if(appContext != null){
            return appContext;
        }else{
            throw new RuntimeException("no iniciado contexto");
        }
    }
}
