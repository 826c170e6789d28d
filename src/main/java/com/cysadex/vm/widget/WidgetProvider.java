package com.cysadex.vm.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.LocalBinderInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.frontend.MainActivity;

/**
 * Home-screen widget: the number of unread messages across all mailboxes; a tap opens the app.
 */
public class WidgetProvider extends AppWidgetProvider
{
    private static final Logger sLog = new Logger("WidgetProvider");

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        sLog.debug("onUpdate");
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
        notifyWidgetToUpdate(context);
    }

    /**
     * Shows the current unread count on every placed widget. The count is the MessageListService's,
     * so it is read once the service is bound; the binding does not start the service.
     */
    public static void notifyWidgetToUpdate(Context context)
    {
        final Context appContext = context.getApplicationContext();
        final AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
        final int[] ids = manager.getAppWidgetIds(new ComponentName(appContext, WidgetProvider.class));
        if (ids == null || ids.length == 0)
        {
            return;
        }

        appContext.bindService(new Intent(appContext, MessageListService.class), new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                int unread = (int) ((LocalBinderInterface) service).getMessageListInterface()
                    .getUnreadMessageCount();
                appContext.unbindService(this);
                sLog.info("Widget unread count " + unread);

                RemoteViews views = buildViews(appContext);
                views.setTextViewText(R.id.widget_unread_count, appContext.getResources()
                    .getQuantityString(R.plurals.accounts_new_message, unread, unread));
                manager.updateAppWidget(ids, views);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, 0);
    }

    private static RemoteViews buildViews(Context context)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, open);
        return views;
    }
}
