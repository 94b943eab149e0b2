/*
 * Holds the resources a pipeline run shares, split into a global map loaded once from the pipeline
 * config by initGlobal and a local map that initLocal refills for each unit from its prerequisite
 * list. Lookups go through getResource, where a local entry shadows a global entry of the same
 * type, and getPoolResource, which picks one element of an array-valued pool by index. Database
 * connections and Mongo clients stored under the three types in connectionResources are closed by
 * destroyResources before the maps are cleared. A separate string-keyed map lets units publish
 * outputs for the rest of the pipeline.
 */
package edu.melvatix.websail.el.pipeline.config;

import com.mongodb.MongoClient;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

public class PipelineEnvironment {
    protected PipelineConfig pipelineConfig;
    /**
     * Filled by initGlobal and kept across units; destroyResources(true) empties it.
     */
    protected HashMap<PipelineEnvResourcesType, Object> globalResources = new HashMap<PipelineEnvResourcesType, Object>();
    /**
     * Per-unit resources, replaced or emptied between units by initLocal, clearLocalResources or
     * destroyResources.
     */
    protected HashMap<PipelineEnvResourcesType, Object> localResources = new HashMap<PipelineEnvResourcesType, Object>();
    protected HashMap<String, Object> pipelineGlobalOuputs = new HashMap<String, Object>();

    public PipelineEnvironment(PipelineConfig pipelineConfig) {
        this.pipelineConfig = pipelineConfig;
    }
    
    public PipelineConfig getPipelineConfig() {
        return pipelineConfig;
    }

    public void setPipelineConfig(PipelineConfig pipelineConfig) {
        this.pipelineConfig = pipelineConfig;
    }


    /**
     * Local first, then global: if both maps hold a TOKENIZER, the local one is returned; null
     * only when neither map has the type.
     */
    public Object getResource(PipelineEnvResourcesType resourcesType) {
        Object resource = this.localResources.get(resourcesType);
        if (resource != null) {
            return resource;
        }
        return this.globalResources.get(resourcesType);
    }
    
    /**
     * The pool must be stored as an array (the cast fails otherwise) and index must be below its
     * length; when no pool exists the single fallback resource of type secondary is returned
     * instead, so callers such as workers pass their thread id as index.
     */
    public Object getPoolResource(PipelineEnvResourcesType poolType, int index, PipelineEnvResourcesType secondary) {
        Object[] pool = (Object[])getResource(poolType);
        if (pool == null) {
            return getResource(secondary);
        }
        return pool[index];
    }

    /**
     * Returns the value this replaces, or null if the type was not set; the old value is not
     * closed.
     */
    public Object setGlobalReource(PipelineEnvResourcesType resourcesType, Object resource) {
        Object oldResource = this.globalResources.get(resourcesType);
        this.globalResources.put(resourcesType, resource);
        return oldResource;
    }

    public Object setLocalReource(PipelineEnvResourcesType resourcesType, Object resource) {
        Object oldResource = this.localResources.get(resourcesType);
        this.localResources.put(resourcesType, resource);
        return oldResource;
    }
    /**
     * Swaps in a fresh empty map and hands back the old one without closing anything, so the
     * caller takes over whatever connections it holds.
     */
    public HashMap<PipelineEnvResourcesType, Object> clearLocalResources() {
        HashMap<PipelineEnvResourcesType, Object> local = localResources;
        localResources = new HashMap<>();
        return local;
    }


    public void destroyResources(boolean isGlobal) throws Exception {
        destroyResources(isGlobal, true);
    }
    /**
     * With closeConnection true, only connection-type entries of the chosen scope are closed; a
     * global destroy still clears the local map too, but its local connections are not closed
     * here.
     */
    public void destroyResources(boolean isGlobal, boolean closeConnection) throws Exception {
        HashMap<PipelineEnvResourcesType, Object> resources = localResources;
        if (isGlobal) {
            resources = this.globalResources;
        }

        if (closeConnection) {
            for (PipelineEnvResourcesType type : connectionResources) {
                Object resource = resources.get(type);
                if (resource == null) {
                    continue;
                }
                // A pool is an array of JDBC connections, and every element is closed before
                // moving to the next type.
                if (type == PipelineEnvResourcesType.TRIE_DB_CONN_POOL) {
                    Connection[] cs = (Connection[]) resource;
                    for (Connection c : cs) {
                        c.close();
                    }
                    continue;
                }
                if (type == PipelineEnvResourcesType.TRIE_DB_CONN) {
                    Connection c = (Connection) resource;
                    c.close();
                }
                if (type == PipelineEnvResourcesType.MONGO_CLIENT) {
                    MongoClient c = (MongoClient) resource;
                    c.close();
                }
            }
        }

        // Clearing after closing matters: clearing first would lose the references needed to close
        // the connections.
        if (isGlobal) {
            this.globalResources.clear();
            this.localResources.clear();
        }
        else  {
            this.localResources.clear();
        }
    }


    /**
     * Fixed list of the resource types destroyResources treats as closeable, checked in this
     * order.
     */
    public final static ArrayList<PipelineEnvResourcesType> connectionResources = new ArrayList<PipelineEnvResourcesType>();
    static {
        connectionResources.add(PipelineEnvResourcesType.TRIE_DB_CONN);
        connectionResources.add(PipelineEnvResourcesType.TRIE_DB_CONN_POOL);
        connectionResources.add(PipelineEnvResourcesType.MONGO_CLIENT);

    }
    public HashMap<PipelineEnvResourcesType, Object> getGlobalResources() {
        return globalResources;
    }

    public void setGlobalResources(HashMap<PipelineEnvResourcesType, Object> globalResources) {
        this.globalResources = globalResources;
    }

    public HashMap<PipelineEnvResourcesType, Object> getLocalResources() {
        return localResources;
    }

    public void setLocalResources(HashMap<PipelineEnvResourcesType, Object> localResources) {
        this.localResources = localResources;
    }

    /**
     * Returns the shared static list itself, so changes to it affect every environment.
     */
    public ArrayList<PipelineEnvResourcesType> getCloseableResources() {
        return connectionResources;
    }

    public HashMap<String, Object> getPipelineGlobalOuputs() {
        return pipelineGlobalOuputs;
    }

    // global resources load
    public void initGlobal() throws Exception {
        // Requires pipelineConfig to be set, since both the type list and the global config come
        // from it.
        ArrayList<PipelineEnvResourcesType> globalResources = pipelineConfig.getGlobalResourceReq();

        for (PipelineEnvResourcesType resourcesType : globalResources)  {
            // The last argument is true here and false in initLocal, where the unit's own config
            // is passed instead of the global one.
            PipelineEnvResourceLoader.loadResource(this, resourcesType, pipelineConfig.getGlobalConfig(), true);
        }
    }
    // load pre-req resources
    public void initLocal(PipelineUnit unit, Boolean removeExistingLocalResources) throws Exception{

        // Closes and clears the previous unit's local resources first, so their connections are
        // released before the new unit's prerequisites are loaded into an empty local map.
        if (removeExistingLocalResources) {
            destroyResources(false);
        }

        ArrayList<PipelineEnvResourcesType> resources = unit.getPreRequisiteResources();
        for (PipelineEnvResourcesType resourcesType : resources) {
            PipelineEnvResourceLoader.loadResource(this, resourcesType, unit.getUnitConfig(), false);
        }

    }

}
