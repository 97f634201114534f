// MathJax configuration for the native formula previews: nothing is typeset on its own and no
// extension is fetched, since the preview page allows no network access.
window.MathJax = {
  loader: {load: []},
  startup: {typeset: false},
  svg: {fontCache: 'local'},
  options: {
    enableMenu: false,
    menuOptions: {settings: {enrich: false, speech: false, braille: false, collapsible: false, assistiveMml: false}}
  }
};
