/*
 * Keeps an in-memory index of drivers keyed by package id, each mapping model ids to a name,
 * summary and list of argument names built from a DriverRuntime in setDriver. Separately it holds
 * argument arrays under "driver:model" keys, stored as JSON strings in a private SharedPreferences
 * file and decoded with Gson. That cache is filled from preferences by the first setDriver call
 * that finds it empty, so until then loadModelArgs returns only what cacheModelArgs added. Every
 * public method except the constructor is synchronized, so the maps and preferences change under
 * one lock.
 */
package com.torrenix.panoptic.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.torrenix.panoptic.driver.DriverRuntime;
import com.torrenix.panoptic.driver.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import trikita.log.Log;

/* Registry of configured drivers, their models and cached model args. */
public class DriverRegistry {

   public static final String CACHED_MODEL_ARGS_PREFS_NAME = "cached-model-args";

   public static final String tag = "DriverRegistry";

   /**
    * Model details assembled in setDriver through the chained setters and read back by the getters
    * below.
    */
   private class ModelEntity {

      private String mName;
      private String mSummary;
      private List< String > mArgNames;

      public ModelEntity name( String name ) {
         mName = name;
         return this;
      }

      public ModelEntity summary( String summary ) {
         mSummary = summary;
         return this;
      }

      public ModelEntity args( List< String > args ) {
         mArgNames = args;
         return this;
      }

      public String name() {
         return mName;
      }

      public String summary() {
         return mSummary;
      }

      public List< String > args() {
         return mArgNames;
      }
   }

   private class DriverEntity {

      private String mName;
      private Map< String, ModelEntity > mModels;

      public DriverEntity name( String name ) {
         mName = name;
         return this;
      }

      public DriverEntity models( Map< String, ModelEntity > models ) {
         mModels = models;
         return this;
      }

      public String name() {
         return mName;
      }

      public Map< String, ModelEntity > models() {
         return mModels;
      }
   }

   private Gson gson = new Gson();
   /** Shared preferences where values of {@link #mCachedModels} are persisted */
   private SharedPreferences mPrefs;
   /** Map with driver:model keys and arrays of args */
   private Map< String /* driver:model */, Object[] /* args */> mCachedModels;
   /**
    * Driver package id to its entity; setDriver replaces the entry for an id as a whole.
    */
   private Map< String /* driverId */, DriverEntity > mDrivers;

   public DriverRegistry( Context c ) {
      mPrefs = c.getSharedPreferences( CACHED_MODEL_ARGS_PREFS_NAME, Context.MODE_PRIVATE );
      mDrivers = new HashMap< String, DriverEntity >();
      mCachedModels = new HashMap< String, Object[] >();
   }

   public synchronized void setDriver( DriverRuntime dr ) {
      Log.d( tag, "add configured driver to the driver registry: " + dr.getPackage().getId() );
      // The load runs whenever the map is empty, including after clear(); if preferences hold
      // nothing, the map stays empty and later calls try again.
      if ( mCachedModels.isEmpty() ) {
         loadCachedModels();
      }
      // An existing entry for the same package id is replaced, so models missing from the new
      // runtime disappear too.
      if ( mDrivers.containsKey( dr.getPackage().getId() ) ) {
         mDrivers.remove( dr.getPackage().getId() );
      }
      Map< String, ModelEntity > models = new HashMap< String, ModelEntity >();
      for ( Model m : dr.getModels() ) {
         List< String > args = new ArrayList< String >();
         // Models without args get an empty list rather than null, which has() relies on when
         // comparing sizes.
         if ( m.hasArgs() ) {
            for ( Model arg : m.getArgs() ) {
               args.add( arg.getName() );
            }
         }
         ModelEntity me = new ModelEntity()
               .name( m.getName() )
               .summary( m.getDescription() )
               .args( args );
         // Keyed by model id; if two models share an id, the later one wins.
         models.put( m.getId(), me );
      }

      DriverEntity d = new DriverEntity()
            .name( dr.getPackage().getName() )
            .models( models );
      mDrivers.put( dr.getPackage().getId(), d );
   }

   public synchronized String getDriverName( String id ) {
      DriverEntity d = mDrivers.get( id );
      return ( d != null ) ? d.name() : null;
   }

   public synchronized String getModelName( String driverId, String modelId ) {
      DriverEntity d = mDrivers.get( driverId );
      if ( d != null ) {
         ModelEntity m = d.models().get( modelId );
         if ( m != null ) {
            return m.name();
         }
      }
      return null;
   }

   public synchronized String getModelSummary( String driverId, String modelId ) {
      DriverEntity d = mDrivers.get( driverId );
      if ( d != null ) {
         ModelEntity m = d.models().get( modelId );
         if ( m != null ) {
            return m.summary();
         }
      }
      return null;
   }

   public synchronized List< String > getArgNames( String driverId, String modelId ) {
      DriverEntity d = mDrivers.get( driverId );
      if ( d != null ) {
         ModelEntity m = d.models().get( modelId );
         if ( m != null ) {
            return m.args();
         }
      }
      return null;
   }

   public synchronized boolean has( String driverId, String modelId, Object[] args ) {
      DriverEntity d = mDrivers.get( driverId );
      if ( d != null ) {
         ModelEntity m = d.models().get( modelId );
         if ( m != null ) {
            // The arg count must equal the number of declared arg names, with null counting as
            // zero, e.g. a model with two arg names matches a two-element array but not null.
            return ( args != null ) ? ( m.args().size() == args.length ) : ( m.args().size() == 0 );
         }
      }
      return false;
   }

   /**
    * Wipes the persisted preferences as well, so cached args are lost on disk; apply() writes them
    * out asynchronously.
    */
   public synchronized void clear() {
      mDrivers = new HashMap< String, DriverEntity >();
      mCachedModels = new HashMap< String, Object[] >();
      mPrefs.edit().clear().apply();
   }

   private void loadCachedModels() {
      for ( Map.Entry< String, ? > e : mPrefs.getAll().entrySet() ) {
         // Each value is the JSON array string written by cacheModelArgs; Gson decodes it into
         // Object[], so numbers come back as Double.
         mCachedModels.put( e.getKey(), gson.fromJson( (String) e.getValue(), Object[].class ) );
      }
   }

   public synchronized Object[] loadModelArgs( String driverId, String modelId ) {
      Log.d( tag, "loadModelArgs(): driverId=" + driverId + " modelId=" + modelId );
      // The key joins both ids with a colon, e.g. driver "d1" and model "m2" give "d1:m2"; null
      // means nothing is cached.
      return mCachedModels.get( driverId + ":" + modelId );
   }

   public synchronized void cacheModelArgs( String driverId, String modelId, String args ) {
      Log.d( tag, "cacheModelArgs(): driverId=" + driverId + " modelId=" + modelId + " args=" + args );
      // The args string must be a JSON array; malformed JSON throws from Gson before either map or
      // preferences change.
      mCachedModels.put( driverId + ":" + modelId, gson.fromJson( args, Object[].class ) );
      // The raw string is stored under the same key, and commit() writes synchronously.
      mPrefs.edit().putString( driverId + ":" + modelId, args ).commit();
   }
}
