package com.mirinix.radar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Base class to be extended by Radar fragments.
 * Holds the references set from outside and defines how the fragment is notified about data changes.
 */
public abstract class AbstractRadarFragment extends Fragment {

    /** FragmentManager set from outside */
    protected FragmentManager fragmentManager;

    /** Tiles list set from outside */
    protected CimTilesList tilesList;

    /** Interface for handling interactions */
    protected RadarInteractionInterface interactionInterface;

    /** Interface for presenting content */
    protected RadarPresentationInterface presentationInterface;

    /**
     * Sets FragmentManager.
     *
     * @param fragmentManager instance of FragmentManager
     */
    public void setSupportFragmentManager(FragmentManager fragmentManager) {
        // The reference is stored as given and not copied. No setter here checks for null, so
        // subclasses must cope with fields that were never set.
        this.fragmentManager = fragmentManager;
    }

    /**
     * Sets tiles list.
     *
     * @param tilesList current tiles list
     */
    public void setTilesList(CimTilesList tilesList) {
        // The fragment keeps the caller's list instance, so later changes the owner makes to that
        // list are seen here without calling this setter again.
        this.tilesList = tilesList;

    }

    /**
     * Sets interface for handling interactions.
     *
     * @see RadarInteractionInterface
     */
    public void setInteractionInterface(RadarInteractionInterface interactionInterface) {
        this.interactionInterface = interactionInterface;
    }

    /**
     * Sets interface for presenting content.
     *
     * @see RadarPresentationInterface
     */
   public void setPresentationInterface(RadarPresentationInterface presentationInterface) {
       this.presentationInterface = presentationInterface;
   }

    /**
     * Notifies the Radar fragment about changes in data. Implemented by Radar fragment.
     */
    public abstract void notifyDataChanged();

}
