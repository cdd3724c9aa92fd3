// Stand-in for the maker's library com.dalvadex.common: one registered provider of a service, as
// FServiceDiscovery reads it from ZooKeeper. ServiceDetail is the registration's payload; var1 is
// another address of the same host.
package com.dalvadex.common.transport.discovery;

public class ServiceProviderDetail {
    private final String host;
    private final int port;
    private final ServiceDetail serviceDetail;

    public ServiceProviderDetail(String host, int port, ServiceDetail serviceDetail) {
        this.host = host;
        this.port = port;
        this.serviceDetail = serviceDetail == null ? new ServiceDetail() : serviceDetail;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public ServiceDetail getServiceDetail() {
        return serviceDetail;
    }

    @Override
    public String toString() {
        return host + ":" + port + " (var1 " + serviceDetail.getVar1() + ")";
    }

    public static class ServiceDetail {
        private String var1;

        public ServiceDetail() {
        }

        public ServiceDetail(String var1) {
            this.var1 = var1;
        }

        public String getVar1() {
            return var1;
        }

        public void setVar1(String var1) {
            this.var1 = var1;
        }
    }
}
