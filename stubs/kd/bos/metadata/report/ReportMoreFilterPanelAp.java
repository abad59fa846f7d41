// Stand-in for the host platform: a report's further filter panel.
package kd.bos.metadata.report;

import kd.bos.metadata.form.ContainerAp;

public class ReportMoreFilterPanelAp extends ContainerAp<Object> {
}
