/*
 * Builds a publication package as temporary XML files in JCR system view: one for the node itself,
 * keyed by its identifier, and one for each child the rule allows, keyed by that child's
 * identifier. It also adds properties naming the workspace and the node identifier.
 */
package info.magnolia.publishing.sender.packager;

import info.magnolia.cms.util.Rule;
import info.magnolia.publishing.packager.Packager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.commons.JcrUtils;

/**
 * Packs the node, and each child the rule allows with its subtree, as system view XML files.
 */
public class HttpPackager implements Packager {

    @Override
    public HttpPackage createPackage(Node node, Rule rule) throws RepositoryException, IOException {
        HttpPackage pckg = new HttpPackage();
        // noRecurse true exports only the node itself; the allowed children below are exported
        // with their whole subtree.
        pckg.addFile(node.getIdentifier(), export(node, true));
        for (Node child : JcrUtils.getChildNodes(node)) {
            if (rule.isAllowed(child)) {
                pckg.addFile(child.getIdentifier(), export(child, false));
            }
        }
        pckg.addProperty("mgnlExchangeWorkspaceName", node.getSession().getWorkspace().getName());
        pckg.addProperty("mgnlExchangeNodeUUID", node.getIdentifier());
        return pckg;
    }

    private File export(Node node, boolean noRecurse) throws RepositoryException, IOException {
        // Each call makes a new temporary file, which stays until the package is disposed.
        File file = File.createTempFile("exchange", ".xml");
        try (OutputStream out = new FileOutputStream(file)) {
            node.getSession().exportSystemView(node.getPath(), out, false, noRecurse);
        }
        return file;
    }
}
