// Stand-in for the Yandex Metrica analytics SDK (an analytics service, not rebuilt). The traceback SDK only probes
// that the class is present, so it has no members.
package com.yandex.metrica;

public class YandexMetrica {
}
