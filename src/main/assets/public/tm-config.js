// Ajustes de la interfaz móvil que lee mobile-nav.js.
window.TM_CONFIG = {
  sidebar: '.sidebar',
  overlayId: 'mobile-overlay',
  // Adjuntar a WhatsApp el último archivo guardado (menos de 2 minutos).
  adjuntarEnWhatsApp: true
};
