// Navegación móvil: cierra el menú lateral, retrocede en el historial propio de la página
// y pasa los enlaces de WhatsApp a la app para adjuntar el último archivo guardado.
(function () {
  var config = window.TM_CONFIG || {};
  var overlayId = config.overlayId || 'mobile-overlay';

  function sidebar() {
    return document.querySelector(config.sidebar || '.sidebar');
  }

  var overlay = document.getElementById(overlayId);
  if (!overlay) {
    overlay = document.createElement('div');
    overlay.id = overlayId;
    (document.body || document.documentElement).appendChild(overlay);
  }

  window.closeMobileSidebar = function () {
    var menu = sidebar();
    if (menu) menu.classList.remove('open');
    overlay.style.display = 'none';
  };

  overlay.addEventListener('click', window.closeMobileSidebar);

  // La primera página de la sesión es el punto del que el botón atrás ya no retrocede.
  try {
    if (!sessionStorage.getItem('__tmInicio')) sessionStorage.setItem('__tmInicio', location.href);
  } catch (e) {}

  window.__tmBackEnApp = function () {
    var inicio = null;
    try { inicio = sessionStorage.getItem('__tmInicio'); } catch (e) {}
    if (window.history.length > 1 && location.href !== inicio) {
      window.history.back();
      return true;
    }
    return false;
  };

  window.__tmAbrirWhatsApp = function (url) {
    if (window.AndroidNativeHelper && typeof window.AndroidNativeHelper.shareWhatsApp === 'function') {
      window.AndroidNativeHelper.shareWhatsApp(url, config.adjuntarEnWhatsApp !== false);
    } else {
      window.location.href = url;
    }
  };
})();
