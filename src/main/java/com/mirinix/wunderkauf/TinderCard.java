/*
 * Holds one swipe card's display data and forwards likes and dislikes to the TinderManager it was
 * built with. It passes itself along, so the manager knows which card was rated. Getters and
 * setters read and write the fields as stored.
 */
package com.mirinix.wunderkauf;

public class TinderCard {
    private Integer _id;
    private String _displayName;
    private String _imageUrl;
    private Integer _children;
    private String _headerText;
    private Boolean _firstShop;
    private boolean _skippable;
    private TinderManager _manager;

    /**
     * skippable is unboxed into a primitive field, so passing null throws NullPointerException
     * here; the other values are stored as given.
     */
    public TinderCard(Integer id, String displayName, String imageUrl, Integer children, String headerText, Boolean firstShop, Boolean skippable, TinderManager manager) {
        _id = id;
        _displayName = displayName;
        _imageUrl = imageUrl;
        _children = children;
        _headerText = headerText;
        _firstShop = firstShop;
        _skippable = skippable;
        _manager = manager;
    }

    public Integer getId() {
        return _id;
    }
    public void setId(Integer _id) {
        this._id = _id;
    }

    public String getDisplayName() {
        return _displayName;
    }
    public void setDisplayName(String _displayName) {
        this._displayName = _displayName;
    }

    public String getImageUrl() {
        return _imageUrl;
    }
    public void setImageUrl(String _imageUrl) {
        this._imageUrl = _imageUrl;
    }

    public Integer getChildren() {
        return _children;
    }
    public void setChildren(Integer _children) {
        this._children = _children;
    }

    public String getHeaderText() {
        return _headerText;
    }
    public void setHeaderText(String _headerText) {
        this._headerText = _headerText;
    }

    public Boolean getFirstShop() {
        return _firstShop;
    }
    public void setFirstShop(Boolean _firstShop) {
        this._firstShop = _firstShop;
    }

    public boolean isSkippable() { return _skippable; }

    /**
     * Needs a non-null manager; the call goes straight to it with this card.
     */
    public void onCardLiked() {
        _manager.onCardLiked(this);
    }
    public void onCardDisliked() {
        _manager.onCardDisliked(this);
    }
}
