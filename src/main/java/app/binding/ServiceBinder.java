/*
 * Binds Android services through one shared ServiceBinder and records each plain connection while
 * it is bound. bindTracked first refuses a package whose installed flags mark it stopped. For
 * connections that are not g0_2 instances, it then registers the connection in boundConnections
 * before binding and drops it again if binding fails or throws. unbind looks the connection up in
 * that map, unbinds it and removes the entry, while connections the map does not hold are simply
 * unbound. All unbinding goes through unbindQuietly, which swallows the errors from unbinding
 * something that is not bound.
 */
package app.binding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import c4.g0_2;
import c4.p_2;

import i4.h_2;

import j4.c_2;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class ServiceBinder
{
    /**
     * getInstance reads this without the lock, so volatile is what makes a fully built instance
     * visible to other threads.
     */
    public static volatile ServiceBinder instance;
    public static final Object lock = new Object();
    /**
     * Maps each tracked connection to itself. An entry exists from just before bindService until
     * binding fails or unbind runs.
     */
    public final ConcurrentHashMap boundConnections = new ConcurrentHashMap();

    public static ServiceBinder getInstance()
    {
        // Double-checked locking: the second null test stops two threads that both saw null from
        // each creating an instance.
        if (instance == null)
        {
            synchronized (lock)
            {
                if (instance == null)
                    instance = new ServiceBinder();
            }
        }
        p_2.k(instance);
        return instance;
    }

    public static boolean isPlainConnection(ServiceConnection serviceConnection)
    {
        return !(serviceConnection instanceof g0_2);
    }

    public final boolean bindTracked(Context context, String s, Intent intent, ServiceConnection serviceConnection, int i, boolean tracked, Executor executor)
    {
        ComponentName component = intent.getComponent();
        // Without an explicit component the package is unknown, and the stopped check is skipped.
        if(component != null)
        {
            String packageName = component.getPackageName();
            "com.google.android.gms".equals(packageName);
            // If the package lookup throws NameNotFoundException, the check is skipped and binding
            // goes ahead.
            try
            {
                // 0x200000 is ApplicationInfo.FLAG_STOPPED: a stopped package is not bound
                if((c_2.a(context).a(packageName, 0).flags & 0x200000) != 0)
                    return false;
            }
            catch(PackageManager.NameNotFoundException namenotfoundexception) { }
        }
        boolean flag;
        if(isPlainConnection(serviceConnection))
        {
            ServiceConnection serviceconnection;
            // putIfAbsent returns the earlier value when the same connection is already tracked.
            // The entry is kept and binding still proceeds.
            if((serviceconnection = (ServiceConnection)boundConnections.putIfAbsent(serviceConnection, serviceConnection)) != null && serviceConnection != serviceconnection)
                String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", new Object[] {
                    serviceConnection, s, intent.getAction()
                });
            try
            {
                flag = bindServiceCompat(context, intent, serviceConnection, i, executor);
            }
            catch(Throwable throwable)
            {
                // Removing by key and value drops only an entry mapped to this connection, so the
                // map stays in step when bindService throws; the throwable is then rethrown.
                boundConnections.remove(serviceConnection, serviceConnection);
                throw throwable;
            }
            if(!flag)
            {
                // A false result means nothing was bound, so the entry must not remain for unbind
                // to find.
                boundConnections.remove(serviceConnection, serviceConnection);
                return false;
            }
        } else
        {
            flag = bindServiceCompat(context, intent, serviceConnection, i, executor);
        }
        return flag;
    }

    public void unbind(Context context, ServiceConnection serviceConnection)
    {
        if(isPlainConnection(serviceConnection))
        {
            ConcurrentHashMap connections = boundConnections;
            if(connections.containsKey(serviceConnection))
            {
                try
                {
                    // The stored value is the same object as the key, since entries map a
                    // connection to itself.
                    unbindQuietly(context, (ServiceConnection)connections.get(serviceConnection));
                }
                finally
                {
                    // finally drops the entry even if unbinding throws something unbindQuietly
                    // does not catch.
                    boundConnections.remove(serviceConnection);
                }
                return;
            }
        }
        // Reached for g0_2 connections and for connections that were never tracked.
        unbindQuietly(context, serviceConnection);
    }

    /**
     * Context.unbindService throws IllegalArgumentException for a connection that is not
     * registered. Swallowing these three exceptions lets a repeated unbind pass without error.
     */
    public static void unbindQuietly(Context context, ServiceConnection serviceConnection)
    {
        try
        {
            context.unbindService(serviceConnection);
        }
        catch(IllegalArgumentException illegalargumentexception) { }
        catch(IllegalStateException illegalstateexception) { }
        catch(NoSuchElementException nosuchelementexception) { }
    }

    public final boolean bind(Context context, String s, Intent intent, ServiceConnection serviceConnection, int i, Executor executor)
    {
        // Passes the fixed flag value 4225 in place of i, and passes tracked as true.
        return bindTracked(context, s, intent, serviceConnection, 4225, true, executor);
    }

    public static final boolean bindServiceCompat(Context serviceConnection, Intent intent, ServiceConnection serviceconnection, int i, Executor executor)
    {
        if(executor == null)
            executor = null;
        // The executor overload is used only when h_2.f() holds and an executor was given.
        // Otherwise the flags-only overload is called.
        if(h_2.f() && executor != null)
            return serviceConnection.bindService(intent, i, executor, serviceconnection);
        else
            return serviceConnection.bindService(intent, serviceconnection, i);
    }

}
