/*
 * Kinds of Kubernetes resource, each carrying a display title such as "Service" for SERVICE.
 */
package com.renritor.net.k8s;

/**
 * Resource type
 */
public enum K8SResourceType {

    SERVICE("Service"),
    DEPLOYMENT("Deployment"),
    POD("Pod");

    private final String title;

    K8SResourceType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
