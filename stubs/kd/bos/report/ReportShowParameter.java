/** Stand-in for the Kingdee Cosmic platform: parameters a report form is opened with. */
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
