// Local Solr for trying the Solr posting of both programs; not part of the programs or their build.
package com.ixtanor.texthunter.stubs;

import org.apache.solr.embedded.JettySolrRunner;
import org.apache.solr.embedded.JettyConfig;

/**
 * Local Solr for trying the Solr posting of both programs: starts Apache Solr 9.10.1 on port 8983
 * under /solr, with the cores "collection" (001) and "cshp" (002) of the given solr home, and runs
 * until it is stopped.
 */
public class LocalSolr {
    public static void main(String[] args) throws Exception {
        JettySolrRunner solr = new JettySolrRunner(args[0], JettyConfig.builder().setPort(8983).setContext("/solr").build());
        solr.start();
        System.out.println("Solr is up at http://localhost:8983/solr/ (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
