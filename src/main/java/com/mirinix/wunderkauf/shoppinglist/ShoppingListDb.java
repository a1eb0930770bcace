/*
 * Stores shopping list items in the database through the greenDAO ShoppingListItemDao taken from
 * the application's DaoSession. The context must belong to WunderkaufApplication. Adding items and
 * deleting checked items send the SHOPPING_LIST_ITEMS_MODIFIED_BROADCAST intent; updates send
 * none. When the DAO is null, each method does nothing, and the reads return null or 0.
 */
package com.mirinix.wunderkauf.shoppinglist;

import android.content.Context;
import android.content.Intent;

import com.mirinix.wunderkauf.DaoSession;
import com.mirinix.wunderkauf.ShoppingListItem;
import com.mirinix.wunderkauf.ShoppingListItemDao;
import com.mirinix.wunderkauf.WunderkaufApplication;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class ShoppingListDb {
    /**
     * Action of the intent sent after every insert or delete.
     */
    public static String SHOPPING_LIST_ITEMS_MODIFIED_BROADCAST = "shopping_list_items_modified";
    private DaoSession daoSession;
    private Context context;

    public ShoppingListDb(Context context) {
        this.context = context;
        WunderkaufApplication app = (WunderkaufApplication) context.getApplicationContext();
        daoSession = app.getDatabase();
    }

    private ShoppingListItemDao getShoppingListItemDao() {
        return daoSession.getShoppingListItemDao();
    }

    /**
     * Writes the item's fields back by its primary key, so the item must already be stored; no
     * broadcast follows.
     */
    public void updateShoppingListItem(ShoppingListItem item) {
        ShoppingListItemDao itemDao = getShoppingListItemDao();
        if (itemDao != null) {
            itemDao.update(item);
        }
    }

    public void addShoppingListItem(String itemTitle) {
        ShoppingListItemDao itemDao = getShoppingListItemDao();

        if (itemDao != null) {
            // New items start unchecked, and their fetch date is left unset, so the adapter
            // searches offers for them when it binds them.
            ShoppingListItem newItem = new ShoppingListItem();
            newItem.setChecked(false);
            newItem.setTitle(itemTitle);
            itemDao.insert(newItem);
            context.sendBroadcast(new Intent(SHOPPING_LIST_ITEMS_MODIFIED_BROADCAST));
        }
    }

    public void deleteAllItems() {
        ShoppingListItemDao itemDao = getShoppingListItemDao();

        if (itemDao != null) {
            QueryBuilder<ShoppingListItem> qbItems = itemDao.queryBuilder();
            // Only the checked items are deleted. Entities already loaded stay in greenDAO's
            // identity scope, since they are not detached.
            DeleteQuery<ShoppingListItem> delQuery = qbItems.where(ShoppingListItemDao.Properties.Checked.eq(true)).buildDelete();
            delQuery.executeDeleteWithoutDetachingEntities();
            context.sendBroadcast(new Intent(SHOPPING_LIST_ITEMS_MODIFIED_BROADCAST));
        }
    }

    public List<ShoppingListItem> getShoppingListItems() {
        List<ShoppingListItem> result = null;

        ShoppingListItemDao itemDao = getShoppingListItemDao();
        if (itemDao != null) {
            QueryBuilder<ShoppingListItem> qbItems = itemDao.queryBuilder();
            // Returns every item in the order the database gives, since no ordering is set; the
            // result is null when there is no DAO.
            result = qbItems.list();
        }
        return result;
    }

    public long getItemsCount() {
        long result = 0;

        ShoppingListItemDao itemDao = getShoppingListItemDao();
        if (itemDao != null) {
            QueryBuilder<ShoppingListItem> qbItems = itemDao.queryBuilder();
            result = qbItems.count();
        }
        return result;
    }
}
