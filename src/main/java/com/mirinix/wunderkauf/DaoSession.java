/*
 * Holds the one greenDAO DAO for ShoppingListItem in this session. The constructor clones that
 * DAO's config, gives it an identity scope of the requested type and registers the DAO, and clear
 * empties only that cache.
 */
package com.mirinix.wunderkauf;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig shoppingListItemDaoConfig;

    private final ShoppingListItemDao shoppingListItemDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone gives this session its own identity scope; the map must have an entry for
        // ShoppingListItemDao.class.
        shoppingListItemDaoConfig = daoConfigMap.get(ShoppingListItemDao.class).clone();
        shoppingListItemDaoConfig.initIdentityScope(type);

        shoppingListItemDao = new ShoppingListItemDao(shoppingListItemDaoConfig, this);

        registerDao(ShoppingListItem.class, shoppingListItemDao);
    }
    
    public void clear() {
        // Drops cached entities only; the database rows are untouched.
        shoppingListItemDaoConfig.getIdentityScope().clear();
    }

    public ShoppingListItemDao getShoppingListItemDao() {
        return shoppingListItemDao;
    }

}
