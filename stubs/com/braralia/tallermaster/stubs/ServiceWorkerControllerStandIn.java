package com.braralia.tallermaster.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's service worker controller, which Robolectric lacks and
 * Capacitor's Bridge asks for at start. No service worker runs here, so the client that the Bridge
 * hands it is never called.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerControllerStandIn {

  private static final Controller CONTROLLER = new Controller();

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLLER;
  }

  static final class Controller extends ServiceWorkerController {
    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
    }
  }
}
