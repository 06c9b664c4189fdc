/*
 * Keeps an in-memory list of ItemSelectedEvent without repeats and stores it as a JSON array in
 * one file through Gson. loadAndPost reads that file and posts the matching events to the default
 * EventBus, using the given class to rebuild each event's Serializable data. Loading never fills
 * mEvents, so only events passed to add are written back by save. mState shows whether a load or a
 * save is in progress.
 */
package com.pelderen.livewallpaper.tb_wallpaper.events.cache;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.pelderen.livewallpaper.tb_wallpaper.events.ItemSelectedEvent;

import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class EventsCache {

    public enum State{LOADING,SAVING,IDLE}

    protected File mFile;
    /**
     * Stays null until the first add.
     */
    protected List<ItemSelectedEvent> mEvents;
    protected State mState = State.IDLE;

    public EventsCache(File _file){
        mFile = _file;
    }

    public State getState(){ return mState; }

    /**
     * Adds the event to the cache
     */
    public void add(ItemSelectedEvent _item){

        // A linear scan with ItemSelectedEvent.equals, so an equal event is silently ignored.
        if(mEvents!=null) for(ItemSelectedEvent e:mEvents) if(e.equals(_item)) return;
        if(mEvents == null) mEvents = new ArrayList<>();
        mEvents.add(_item);
    }

    /**
     * Removes the specified entry from the cache
     */
    public void remove(ItemSelectedEvent _item){

        // List.remove(Object) drops only the first equal entry.
        if(mEvents!=null) mEvents.remove(_item);

    }

    /**
     * Save to disk
     */
    public boolean save(){
        // Returns false when nothing was ever added, or while loadAndPost is running.
        if(mEvents==null || mState==State.LOADING) return false;
        return saveEvents(mFile,mEvents);
    }

    /**
     * Loads the cached events from disk and posts those of the given group
     */
    public boolean loadAndPost(Class<?> _dataClass, CachedEvent.Group _group){

        // Stays LOADING for the whole read and post, so a save() called meanwhile returns false.
        mState = State.LOADING;

        List<ItemSelectedEvent> l = loadEvents(mFile,_dataClass);

        if(l!=null && l.size()>0){

            // LOAD_ALL posts in two passes, every PAGE_START_UP event first and then every
            // PAGE_SEE_MORE event; for a stored list [SEE_MORE a, START_UP b], b is posted before
            // a. Events in other groups are not posted.
            if(_group == CachedEvent.Group.LOAD_ALL){
                for(int i=0;i<l.size();i++){
                    ItemSelectedEvent e = l.get(i);
                    if (e.group == CachedEvent.Group.PAGE_START_UP) EventBus.getDefault().post(e);
                }
                for(int i=0;i<l.size();i++){
                    ItemSelectedEvent e = l.get(i);
                    if (e.group == CachedEvent.Group.PAGE_SEE_MORE) EventBus.getDefault().post(e);
                }
            }
            else{
                for(int i=0;i<l.size();i++){
                    ItemSelectedEvent e = l.get(i);
                    if (e.group == _group) EventBus.getDefault().post(e);
                }
            }

            mState = State.IDLE;
            return true;
        }


        mState = State.IDLE;
        return  false;
    }

    /**
     * Returns a list of events from a file on the disk
     */
    protected List<ItemSelectedEvent> loadEvents(File _file, final Class<?> dataClass) {

        // A missing file yields null, which loadAndPost reports as false.
        if (!_file.exists()) return null;

        List<ItemSelectedEvent> l = null;

        GsonBuilder gsonb = new GsonBuilder();
        gsonb.registerTypeAdapter(Uri.class, new UriInOut());

        // The data field is declared as Serializable, an interface Gson cannot build, so this
        // adapter deserializes it as the caller's dataClass.
        gsonb.registerTypeAdapter(Serializable.class, new JsonDeserializer<Serializable>() {

                    @Override
                    public Serializable deserialize(JsonElement json,
                                                    Type typeOfT,
                                                    JsonDeserializationContext context
                    ) throws JsonParseException {
                        return context.deserialize(json, dataClass);
                    }
                }
        );

        Gson gson = gsonb.create();

        Type listType = new TypeToken<List<ItemSelectedEvent>>() {}.getType();
        // A read or parse error is printed and leaves l null.
        try (FileReader reader = new FileReader(_file)) {
            l =  gson.fromJson(reader, listType);
        }catch(Exception e){
            e.printStackTrace();
        }

        return l;
    }

    /**
     * Saves to disk
     */
    protected boolean saveEvents(File _file, List<ItemSelectedEvent> _list){

        mState = State.SAVING;

        GsonBuilder gsonb = new GsonBuilder();
        gsonb.registerTypeAdapter(Uri.class,new UriInOut());
        Gson gson = gsonb.create();

        if(_file.exists()){
            try {
                _file.createNewFile();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        try{

            // PrintWriter(File) creates or truncates the file, so each save replaces the whole
            // stored list.
            PrintWriter out = new PrintWriter(_file);
            out.println(gson.toJson(_list));
            out.close();

            mState = State.IDLE;

            return true;

        }catch(Exception e){
            e.printStackTrace();
        }

        mState = State.IDLE;

        return false;

    }

    /**
     * Uri is written as its string form and rebuilt with Uri.parse, because Gson has no built-in
     * way to construct a Uri.
     */
    protected class UriInOut implements JsonSerializer<Uri>,JsonDeserializer<Uri>{

        @Override
        public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }

        @Override
        public Uri deserialize(JsonElement src, Type srcType, JsonDeserializationContext context) throws JsonParseException {
            return Uri.parse(src.getAsString());
        }
    }

}
