package net.telneren.ekranagi

/** Keşifte bulunan bir bilgisayar: ağdaki adı, taban adresi (http://host:port), görünen adı ve portu. */
data class Makine(val kimlik: String, val adres: String, val ad: String, val port: Int)
