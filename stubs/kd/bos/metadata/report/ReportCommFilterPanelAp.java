// Stand-in for the host platform: a report's common filter panel.
package kd.bos.metadata.report;

import kd.bos.metadata.form.ContainerAp;

public class ReportCommFilterPanelAp extends ContainerAp<Object> {
}
