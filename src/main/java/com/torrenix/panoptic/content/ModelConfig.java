/*
 * Holds a driver id, a model id and the argument values for that model in final fields set once at
 * construction.
 */
package com.torrenix.panoptic.content;

public class ModelConfig {

   public final String driverId, modelId;
   public final Object[] args;

   public ModelConfig( String driverId, String modelId, Object[] args ) {
      this.driverId = driverId;
      this.modelId = modelId;
      this.args = args;
   }

}
