// Stand-in for the host platform: a report's filter.
package kd.bos.metadata.report;

import kd.bos.metadata.form.ContainerAp;

public class ReportFilterAp extends ContainerAp<Object> {
}
