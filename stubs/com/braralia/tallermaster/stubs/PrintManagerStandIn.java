package com.braralia.tallermaster.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system print service, which Robolectric lacks: it records each job that the
 * app hands it instead of spooling it to a printer.
 */
@Implements(PrintManager.class)
public class PrintManagerStandIn {

  /** A print request as the app made it. */
  public static final class Job {
    public final String name;
    public final PrintDocumentAdapter adapter;
    public final PrintAttributes attributes;

    Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      this.name = name;
      this.adapter = adapter;
      this.attributes = attributes;
    }
  }

  private final List<Job> jobs = new ArrayList<>();

  @Implementation
  protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
      PrintAttributes attributes) {
    jobs.add(new Job(printJobName, documentAdapter, attributes));
    return null;
  }

  public List<Job> getJobs() {
    return jobs;
  }
}
