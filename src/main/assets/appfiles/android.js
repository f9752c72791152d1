/* Страничная сторона моста: ygNative('assistant/get', {...}) -> ответ DaldatixNative.api как объект. */
window.ygNative = function (action, body) {
  if (!window.DaldatixNative) return { error: 'no-bridge' };
  return JSON.parse(DaldatixNative.api(window.__ygT, action, JSON.stringify(body || {})));
};
