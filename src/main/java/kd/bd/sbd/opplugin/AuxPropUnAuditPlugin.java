/*
 * Adds no behaviour of its own, so every operation event is handled by the base operation service
 * plug-in.
 */
package kd.bd.sbd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class AuxPropUnAuditPlugin extends AbstractOperationServicePlugIn {
}
