// Injected by the native shell once the page at the connected root has loaded. The native capture
// dock and account card replace the page's own image input and sign-in controls, so those are
// hidden while the app hosts the page.
if (!document.getElementById('equalib-android-presentation')) {
  const style = document.createElement('style');
  style.id = 'equalib-android-presentation';
  style.textContent = '[data-web-only]{display:none!important}';
  document.head.appendChild(style);
  document.documentElement.classList.add('equalib-native');
}
