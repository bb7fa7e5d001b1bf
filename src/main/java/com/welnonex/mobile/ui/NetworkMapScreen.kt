/*
 * Shows the fiber nodes and customers held in AppState on a Leaflet map, with a scrollable node
 * list below it, and lets the user add, edit and delete nodes. Pins, node-to-node routes,
 * customer-to-hub links and a preview line are all derived from the shared lists, and they are
 * rebuilt when those lists or the pending point change. Adding a node takes several steps: the
 * "Titik Baru" button turns on picking, a map tap sets pending, and that opens
 * FiberNodeFormDialog, whose onSave writes through AppState. Editing and deleting are driven by
 * the editing and confirmDelete state, which open the same form or ConfirmDialog.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.data.FiberNode
import com.welnonex.mobile.data.FiberNodeType
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.DropdownField
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.ModernCard
import com.welnonex.mobile.ui.common.ModernTag
import com.welnonex.mobile.util.LeafletMap
import com.welnonex.mobile.util.MapMemory
import com.welnonex.mobile.util.MapPin
import com.welnonex.mobile.util.MapRoute
import com.welnonex.mobile.util.RouteColors

/**
 * Denah jaringan fiber berbasis lokasi.
 *
 * Menampilkan peta dengan marker ODC/ODP, garis jalur antar titik, garis
 * pelanggan ke hub, dan panel daftar titik di bawah peta. Tambah/ubah/hapus
 * titik disimpan ke daftar lokal di HP ini lewat [AppState].
 */
@Composable
fun NetworkMapScreen() {
    // Both lists are read from AppState on every recomposition. The remember blocks below key on
    // toList() copies, so they compare list contents, not just identity, when deciding whether to
    // rebuild.
    val nodes = AppState.fiberNodes
    val customers = AppState.customers

    // While picking is true, map taps are routed to onPin and replace the pending point.
    var picking by remember { mutableStateOf(false) }
    // pending holds the tapped (lat, lon) of a node that is not saved yet. While it is set and no
    // edit is open, the add dialog is shown.
    var pending by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // editing and confirmDelete each keep their dialog open while non-null. Setting them back to
    // null closes the dialog.
    var editing by remember { mutableStateOf<FiberNode?>(null) }
    var confirmDelete by remember { mutableStateOf<FiberNode?>(null) }
    // A one-shot request to move the map to a pin. onFocused clears it once the map has handled
    // it.
    var focusPin by remember { mutableStateOf<MapPin?>(null) }
    // Holds one of the dropdown labels "Semua", "ODC" or "ODP", which the filtered list below
    // matches.
    var filter by remember { mutableStateOf("Semua") }

    // Rebuilt when a node or the pending point changes. Nodes without a location get no pin; ODC
    // pins are red and ODP pins are blue.
    val pins = remember(nodes.toList(), pending) {
        buildList {
            nodes.filter { it.hasLocation }.forEach {
                add(MapPin(it.id, "${it.type.label} ${it.name}", it.lat, it.lon, if (it.type == FiberNodeType.ODC) "#C62828" else "#1565C0"))
            }
            // The pending point is added last, with the fixed id "pending" and a yellow color that
            // matches the preview line.
            pending?.let { (la, lo) -> add(MapPin("pending", "Titik baru", la, lo, "#F9A825")) }
        }
    }

    // Jalur fiber antar node: hanya yang KEDUA ujungnya punya koordinat.
    val routes = remember(nodes.toList(), customers.toList(), pending) {
        buildList {
            // byId resolves each node's dari to its upstream node. If dari is blank or names an id
            // that no longer exists, nothing is found and the node draws no route.
            val byId = nodes.associateBy { it.id }
            nodes.forEach { n ->
                val p = byId[n.dari] ?: return@forEach
                if (n.hasLocation && p.hasLocation) {
                    // The color comes from the pair of types. ODC to ODC uses RouteColors.ODC, two
                    // nodes of the same non-ODC type use RouteColors.ODP, and a mixed pair such as
                    // ODC to ODP uses RouteColors.FEEDER.
                    val color = if (n.type == p.type && n.type == FiberNodeType.ODC) RouteColors.ODC
                    else if (n.type == p.type) RouteColors.ODP else RouteColors.FEEDER
                    // Each route takes the child node's id, so a node contributes at most one
                    // incoming line.
                    add(MapRoute(n.id, "${p.type.label} ${p.name} → ${n.type.label} ${n.name}",
                        p.lat, p.lon, n.lat, n.lon, color, "jalur"))
                }
            }
        }
    }

    // Lapisan pelanggan: garis pelanggan→hub.
    val tautan = remember(nodes.toList(), customers.toList()) {
        buildList {
            // No link is drawn for a customer whose hubId matches no node, or when either end
            // lacks a location. Link ids get the "tautan-" prefix to keep them apart from node
            // route ids.
            val byId = AppState.fiberNodes.associateBy { it.id }
            customers.forEach { c ->
                val hub = byId[c.hubId] ?: return@forEach
                if (c.hasLocation && hub.hasLocation) add(
                    MapRoute("tautan-${c.id}", "${c.name} → ${hub.type.label} ${hub.name}",
                        c.lat, c.lon, hub.lat, hub.lon, RouteColors.TAUTAN, "tautan"))
            }
        }
    }

    // Pratinjau: garis sambung titik baru ke titik sambungan otomatis.
    val pratinjau = remember(nodes.size, pending) {
        val tgt = pending
        // sambunganOtomatis is called without a type, so the preview always starts at the first
        // node in the list. If there are no nodes, or the first node has no location, the list
        // stays empty.
        val hub = if (tgt != null) sambunganOtomatis(nodes) else null
        if (tgt == null || hub == null || !hub.hasLocation) emptyList()
        else listOf(MapRoute("pratinjau", "${hub.type.label} ${hub.name} → titik baru",
            hub.lat, hub.lon, tgt.first, tgt.second, "#F9A825", "jalur"))
    }

    // "ODC" and "ODP" keep only that type. "Semua", or any other value, keeps every node.
    val filtered =
        nodes.filter { n -> when (filter) { "ODC" -> n.type == FiberNodeType.ODC; "ODP" -> n.type == FiberNodeType.ODP; else -> true } }
    // These totals are taken from all nodes, not the filtered list. nFree also counts free ports
    // on nodes that have no location.
    val totalOdc = nodes.count { it.type == FiberNodeType.ODC }
    val totalOdp = nodes.count { it.type == FiberNodeType.ODP }
    val nFree = nodes.sumOf { it.freePorts }

    Column(Modifier.fillMaxSize()) {
        // The map opens at the center and zoom stored in MapMemory. Lines are passed in a fixed
        // order: node routes first, then customer links, then the preview.
        LeafletMap(
            pins = pins,
            modifier = Modifier.fillMaxWidth().height(300.dp),
            picking = picking,
            centerLat = MapMemory.lat, centerLon = MapMemory.lon, zoom = MapMemory.zoom,
            onPin = { la, lo -> pending = Pair(la, lo) },
            onFocused = { focusPin = null },
            focusPin = focusPin,
            lines = routes + tautan + pratinjau,
        )

        // Tombol "Titik Baru" untuk menambah node baru lewat tap peta.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Turning picking off also drops the pending point, which closes the add dialog if it
            // is open.
            Button(
                onClick = { picking = !picking; if (!picking) pending = null },
                modifier = Modifier.weight(1f),
                shape = MaterialTheme.shapes.small
            ) {
                Icon(Icons.Default.AddLocationAlt, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(if (picking) "Batal" else "Titik Baru")
            }
            // Requests focus on the MapMemory center through a temporary pin with id "center".
            // This reuses the same one-shot focusPin path as tapping a card.
            OutlinedButton(
                onClick = { focusPin = MapPin("center", "Pusat", MapMemory.lat, MapMemory.lon, "#C62828") },
                shape = MaterialTheme.shapes.small
            ) { Text("Pusat") }
        }
        if (picking) {
            // While picking, shows either the tap prompt or the chosen point to five decimals, for
            // example "(-6.20000, 106.81667)".
            Text(
                if (pending == null) "Ketuk peta pada lokasi ODC/ODP…"
                else "Titik dipilih (${"%.5f".format(pending!!.first)}, ${"%.5f".format(pending!!.second)}) — isi form di bawah, lalu Simpan.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(horizontal = 14.dp),
            )
        }

        // Panel ODC/ODP.
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Text("Titik Denah ODC/ODP", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SummaryChip("ODC", "$totalOdc", Color(0xFFC62828), Modifier.weight(1f))
                    SummaryChip("ODP", "$totalOdp", Color(0xFF1565C0), Modifier.weight(1f))
                    SummaryChip("Sisa Port", "$nFree", Color(0xFF37474F), Modifier.weight(1f))
                }
            }
            item {
                ModernCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        listOf("Semua", "ODC", "ODP").let { opt ->
                            DropdownField("Filter tampilan", opt, filter) { filter = it }
                        }
                    }
                }
            }
            // The hint depends on the filtered list, so it also appears when nodes exist but none
            // matches the current filter.
            if (filtered.isEmpty()) {
                item {
                    ModernTag("Belum ada titik denah — ketuk \"Titik Baru\" lalu pilih lokasi di peta.", tone = 1)
                }
            }
            // Items are keyed by node id, and LazyColumn requires these keys to be unique within
            // the list.
            items(filtered, key = { it.id }) { n ->
                val anak = customers.count { it.hubId == n.id }
                ModernCard(Modifier.fillMaxWidth()) {
                    // Tapping a card focuses the map on the node only when it has a location. The
                    // focus pin reuses the node's pin label and color.
                    Column(Modifier.padding(14.dp).clickable {
                        if (n.hasLocation) focusPin = MapPin(n.id, "${n.type.label} ${n.name}", n.lat, n.lon, if (n.type == FiberNodeType.ODC) "#C62828" else "#1565C0")
                    }, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ModernTag(n.type.label, tone = if (n.type == FiberNodeType.ODC) 2 else 3, selected = true)
                            ModernTag("$anak pelanggan", tone = 1, modifier = Modifier.padding(start = 6.dp))
                        }
                        Text(n.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface)
                        if (n.note.isNotBlank()) Text("Catatan: ${n.note}", style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Asal jalur fiber + indikator data belum lengkap (tanpa ukuran).
                        fun kabel(id: String): String = when {
                            // A blank dari shows a dash, and a dari that matches a node shows that
                            // node's type and name. A dari that matches no node falls back to the
                            // raw id text.
                            id.isBlank() -> "—"
                            else -> nodes.find { it.id == id }?.let { "${it.type.label} ${it.name}" } ?: "id $id"
                        }
                        // A node counts as incomplete when it has no upstream node, sits at
                        // exactly (0.0, 0.0), or has no positive capacity. For example, capacity 0
                        // with a valid dari and location still shows the tag.
                        val parsial = n.dari.isBlank() || (n.lat == 0.0 && n.lon == 0.0) || n.capacity <= 0
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ModernTag("Dari: " + kabel(n.dari), tone = 0)
                            if (parsial) ModernTag("tanpa ukuran (belum lengkap)", tone = 1, modifier = Modifier.padding(start = 6.dp))
                            Spacer(Modifier.weight(1f))
                            // The free-port count is shown only for nodes that have a location.
                            // Other nodes show "tanpa lokasi" instead.
                            Text(if (n.hasLocation) "${n.freePorts} port kosong" else "tanpa lokasi",
                                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Edit lewat form, bukan drag di peta.
                            OutlinedButton(onClick = { editing = n }, shape = MaterialTheme.shapes.small) { Text("Edit") }
                            // This only stages the node for deletion. Removal happens when the
                            // confirm dialog is accepted.
                            OutlinedButton(onClick = { confirmDelete = n }, shape = MaterialTheme.shapes.small) { Text("Hapus") }
                            Spacer(Modifier.weight(1f))
                            if (n.hasLocation) Text("Lat ${"%.5f".format(n.lat)}, Lon ${"%.5f".format(n.lon)}",
                                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
            item {
                Spacer(Modifier.height(12.dp))
            }
        }
    }

    // Form lengkap saat menambah titik baru.
    if (pending != null && editing == null) {
        // The add dialog opens only while a point is pending and no edit is open. Cancelling
        // clears both pending and picking, which ends pick mode. The first node is passed as the
        // suggested upstream connection.
        FiberNodeFormDialog(
            title = "Titik Baru",
            initial = null, lat = pending!!.first, lon = pending!!.second, nodes = nodes.toList(),
            sambungUsulan = sambunganOtomatis(nodes),
            onDismiss = { pending = null; picking = false },
            onSave = { node ->
                AppState.addFiberNode(node)
                pending = null; picking = false
                AppState.toast("${node.type.label} ${node.name} disimpan")
            },
        )
    }

    // Edit titik yang sudah ada.
    editing?.let { n ->
        FiberNodeFormDialog(
            title = "Edit Titik",
            initial = n, lat = n.lat, lon = n.lon,
            nodes = nodes.filter { it.id != n.id },
            sambungUsulan = null,
            onDismiss = { editing = null },
            onSave = { updated ->
                AppState.updateFiberNode(updated)
                editing = null
                AppState.toast("${updated.type.label} ${updated.name} diperbarui")
            },
        )
    }

    // On confirm, removeFiberNode runs first and lepasSambunganDari then receives the removed id.
    // After that the dialog closes and a toast is shown.
    confirmDelete?.let { n ->
        ConfirmDialog(
            "Hapus titik denah?",
            "${n.type.label} \"${n.name}\" akan dihapus dari denah di HP ini. Pelanggan yang terhubung ke titik ini akan dilepas sambungannya.",
            onConfirm = {
                AppState.removeFiberNode(n)
                AppState.lepasSambunganDari(n.id)
                confirmDelete = null; AppState.toast("Titik dihapus")
            },
            onDismiss = { confirmDelete = null },
        )
    }
}

/** Titik pertama bertipe [tipe] bila diberikan, selain itu titik pertama dalam daftar. */
private fun sambunganOtomatis(nodes: List<FiberNode>, tipe: FiberNodeType? = null): FiberNode? =
  tipe?.let { t -> nodes.firstOrNull { it.type == t } } ?: nodes.firstOrNull()

/**
 * Returns the type label and name, which is the base text for connection options before duplicate
 * names are numbered.
 */
private fun labelSambung(n: FiberNode): String = "${n.type.label} ${n.name}"

/**
 * The first option in the connection dropdown. It has no entry in petaOpsi, so choosing it saves
 * an empty dari.
 */
private const val TIDAK_DISAMBUNG = "— tidak disambung —"

@Composable
private fun SummaryChip(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    // Shows the value in large bold text in the given color, with the small label beneath it.
    ModernCard(modifier = modifier) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = color)
            Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Form lengkap titik denah: nama, tipe ODC/ODP, kapasitas/terpakai, sambungan, catatan. */
@Composable
private fun FiberNodeFormDialog(
  title: String,
  initial: FiberNode?,
  lat: Double, lon: Double,
  nodes: List<FiberNode>,
  sambungUsulan: FiberNode? = null,
  onDismiss: () -> Unit,
  onSave: (FiberNode) -> Unit,
) {
  // The type is kept as its label string because DropdownField works with strings. A new node
  // defaults to ODP.
  var type by remember { mutableStateOf((initial?.type ?: FiberNodeType.ODP).label) }
  var name by remember { mutableStateOf(initial?.name ?: "") }
  // A capacity or used value of zero or less starts as an empty field rather than "0".
  var capacity by remember { mutableStateOf(initial?.capacity?.takeIf { it > 0 }?.toString() ?: "") }
  var used by remember { mutableStateOf(initial?.used?.takeIf { it > 0 }?.toString() ?: "") }
  var note by remember { mutableStateOf(initial?.note ?: "") }

  // Opsi sambungan: label unik, nama kembar diberi nomor urut.
  val (opsiSambung, petaOpsi) = remember(nodes.size) {
    // count tracks how often each label has appeared: the first "ODP A" stays plain, the second
    // becomes "ODP A (2)" and the third "ODP A (3)". petaOpsi maps each shown label back to its
    // node id. The block is rebuilt only when nodes.size changes.
    val count = mutableMapOf<String, Int>()
    val p = mutableMapOf<String, String>()
    val list = mutableListOf(TIDAK_DISAMBUNG)
    nodes.forEach { n ->
      var lab = labelSambung(n); val c = (count[lab] ?: 0) + 1; count[lab] = c
      if (c > 1) lab = "$lab ($c)"; p[lab] = n.id; list += lab
    }
    list to p
  }
  val pilihanAwal = remember(initial?.id, sambungUsulan?.id, opsiSambung.size) {
    // Starts from the edited node's dari when it is not blank, otherwise from the suggested node.
    // If no option maps to that id, for example a dari naming a node that is not in nodes, the
    // selection falls back to TIDAK_DISAMBUNG.
    val dari = initial?.dari?.takeIf { it.isNotBlank() } ?: sambungUsulan?.id
    opsiSambung.firstOrNull { petaOpsi[it] == dari } ?: TIDAK_DISAMBUNG
  }
  // remember without a key keeps the user's choice across recompositions, so later changes to
  // pilihanAwal do not overwrite it.
  var sambung by remember { mutableStateOf(pilihanAwal) }

  fun simpan() {
    // Non-numeric capacity becomes 0. used is clamped to 0..cap, or only kept non-negative when
    // cap is 0. For example, capacity "8" with used "12" saves 8, blank capacity with used "5"
    // saves 5, and used "-3" saves 0.
    val cap = capacity.toIntOrNull() ?: 0
    val usd = (used.toIntOrNull() ?: 0).coerceIn(0, if (cap > 0) cap else Int.MAX_VALUE)
    // When editing, the form copies the initial node, so fields that are not in the form keep
    // their values. A new node starts from FiberNode's defaults with only name set, and copy fills
    // in the rest.
    val node = initial ?: FiberNode(name = name)
    onSave(node.copy(
      type = if (type == "ODC") FiberNodeType.ODC else FiberNodeType.ODP,
      name = name.trim(), lat = lat, lon = lon,
      capacity = cap, used = usd, note = note.trim(),
      dari = petaOpsi[sambung] ?: "",
    ))
  }

  // Simpan is enabled only for a non-blank name. The saved name and note are trimmed, and the
  // coordinates always come from the caller.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { Button(onClick = ::simpan, enabled = name.isNotBlank()) { Text("Simpan") } },
    dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    title = { Text(title, style = MaterialTheme.typography.titleMedium) },
    text = {
      Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The coordinates are fixed by the caller and shown read-only to five decimals.
        Text("Koordinat: %.5f, %.5f".format(lat, lon),
          style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // "ODC" maps to FiberNodeType.ODC in simpan, and every other value maps to ODP.
        DropdownField("Tipe", listOf("ODC", "ODP"), type) { type = it }
        FormField("Nama titik", name, onValueChange = { name = it })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
          FormField("Kapasitas port", capacity, { capacity = it }, Modifier.weight(1f), KeyboardType.Number)
          FormField("Terpakai", used, { used = it }, Modifier.weight(1f), KeyboardType.Number)
        }
        // The connection dropdown appears only when at least one node is offered besides the "not
        // connected" entry.
        if (opsiSambung.size > 1) {
          DropdownField("Sambung ke", opsiSambung, sambung) { sambung = it }
          Text("Garis jalur fiber akan digambar dari titik pilihan ke titik ini.",
            style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        FormField("Catatan (opsional)", note, onValueChange = { note = it })
      }
    },
    shape = MaterialTheme.shapes.large,
    containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
  )
}
