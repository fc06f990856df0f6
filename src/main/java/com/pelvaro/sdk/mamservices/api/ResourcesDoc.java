/*
 * Holds the resource list fetched from the server together with the time it was acquired, and
 * offers lookups over that list by resource id or by the package name kept in a resource's
 * MamBundleID property. SubscriptionStatus converts server values, given as an ordinal or a name,
 * into an enum with UNKNOWN as the fallback. Each lookup walks resources linearly in list order,
 * while log and toString render the same list for diagnostics.
 */
package com.pelvaro.sdk.mamservices.api;

import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ResourcesDoc implements Serializable{

    /**
     * Set by the caller through setAcquired; nothing in this class compares it with
     * RESOURCES_EXPIRATION.
     */
    private long acquired;

    /**
     * Five days in milliseconds: 5 × 24 × 3,600,000 = 432,000,000.
     */
    public static final long RESOURCES_EXPIRATION = TimeUnit.DAYS.toMillis(5);

    // Subscription statuses.
    public enum SubscriptionStatus {
    	SUBSCRIBED, 
    	NOTSUBSCRIBED,
    	PENDING,
    	APPROVED,
		DENIED,
    	PENDINGUNSUBSCRIBE,
    	SUBSCRIBEDPENDINGUNSUBSCRIBE,
    	CONFLICTINGSUBSCRIPTIONSTATE,
    	GENERALWORKFLOWCONFLICT,
    	MISSINGSUBSCRIPTION,
    	GENERALDATASTORECONFLICT,
		UNKNOWN;

        /**
         * Get SubscriptionStatus from int
         * @return SubscriptionStatus
         */
        public static SubscriptionStatus fromInt(int i)
        {
            // Maps by ordinal, so the order of constants is part of the format: 0 gives
            // SUBSCRIBED, 4 gives DENIED, and negative values or 12 and above give UNKNOWN.
            if (i >= 0 && i < SubscriptionStatus.values().length)
                return SubscriptionStatus.values()[i];
            else
                return SubscriptionStatus.UNKNOWN;
        }

        /**
         * Get SubscriptionStatus from String
         * @return SubscriptionStatus
         */
        public static SubscriptionStatus fromString(String value)
        {
            // Case-insensitive match on the constant name, so "pending" yields PENDING; null or
            // unmatched text yields UNKNOWN.
            for( int i = 0; i < SubscriptionStatus.values().length; i++ )
            {
                if(SubscriptionStatus.values()[i].name().equalsIgnoreCase(value))
                {
                    return SubscriptionStatus.values()[i];
                }
            }
            return SubscriptionStatus.UNKNOWN;
        }
    }

    public  ArrayList<Resource> resources = new ArrayList<Resource>();

    public ResourcesDoc(){
    }

	public long getAcquired() {
		return acquired;
	}

	/**
	 * Returns the policies of the first resource whose id equals the argument; a null id or no
	 * match gives null.
	 */
	public Policies getPoliciesForResourceId(String id){      
	    Policies retVai = null;
        if(id != null){
	        ArrayList<Resource> resources = this.resources;
	        for (Resource resource : resources) {
	            if (id.equals(resource.id)){
	                retVai =  resource.getPolicies();
	                break;
	        	}
	        }
        }
        return retVai;
    }

	/**
	 * Collects every resource whose MamBundleID property equals packageName, so several may match;
	 * a null name returns an empty list.
	 */
	public List<Resource> getResouresByPackageName(String packageName){
		
		List<Resource> list = new ArrayList<>();
		
		if(packageName != null){
			ArrayList<Resource> resources = this.resources;
			for (Resource resource : resources) {
				if (packageName.equals(resource.properties.get("MamBundleID"))){
					list.add(resource);
				}
			}
		}

		return list;
	}

    /**
     * Unlike getPoliciesForResourceId, id must be non-null here because equals is called on it.
     */
    public Resource getResourceById(String id){

		Resource retVai = null;
		ArrayList<Resource> resources = this.resources;
		for (Resource resource : resources) {
				if (id.equals(resource.id)){
				retVai =  resource;
				break;
			}
		}
		return retVai;
	}




	/**
	 * Writes a separator, then each resource's toString followed by one line per property, all at
	 * the given level.
	 */
	public void log(int logLevel){
        Logger logger = Logger.getLogger("Resources");

        logger.log(logLevel, "=====================================================================");
        ArrayList<Resource> resources = this.resources;

        for(Resource resource : resources){
            logger.log(logLevel, resource.toString());

            Map<String, String> resourceProperties = resource.properties;
            for (Map.Entry<String, String> property : resourceProperties.entrySet())
            {
                logger.log(logLevel, "  Property: id=" + property.getKey() + ", value=" + property.getValue());
            }
        }
    }

	public void setAcquired(long acquired) {
		this.acquired = acquired;
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("=====================================================================\n")
                .append("Resources: count = ").append(resources.size()).append('\n');
		for ( Resource resource : resources )
		{
			// Policies appear only as "..." when the MamPolicies property exists, which keeps
			// their content out of the output.
			result.append("Resource ID=").append(resource.id).append(", summary=").append(resource.summary)
                    .append(", policies=").append(resource.properties.get("MamPolicies") == null ? "null" : "...")
                    .append('\n');
		}
		result.append('\n');
		return result.toString();
	}

}
