/*
 * Shows a LeafletMap on top and a searchable customer list below, plus dialogs to add, edit and
 * delete customer locations. Customers and fiber nodes are read from AppState, and the screen
 * builds map pins, grey customer-to-hub link lines and a filtered list from them. Tapping "Titik
 * Baru" turns on picking, a map tap stores pending coordinates, and a non-null pending opens the
 * add dialog; saving or dismissing clears both. Tapping a card sets focusPin so the map flies
 * there, and the map clears it through onFocused. CustomerFormDialog builds the hub dropdown, adds
 * a numeric suffix to repeated hub labels, and returns the customer through onSave.
 */
package com.welnonex.mobile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import com.welnonex.mobile.data.CustomerPlace
import com.welnonex.mobile.data.FiberNode
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.DropdownField
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.util.LeafletMap
import com.welnonex.mobile.util.MapMemory
import com.welnonex.mobile.util.MapPin
import com.welnonex.mobile.util.MapRoute
import com.welnonex.mobile.util.RouteColors
import androidx.compose.ui.text.input.KeyboardType

// Nilai khusus (selain nama hub). Nama hub bisa berulang (2 kotak "HOME"),
// jadi dibedakan dengan akhiran "(2)" saat ditampilkan di dropdown.
private const val BELUM_TERHUBUNG = "— belum terhubung —"

/**
 * Holds all screen state in remembered locals. Which dialog appears is decided only by which of
 * pending, editing and confirmDelete is non-null, so closing a dialog means nulling its value.
 */
@Composable
fun CustomerMapScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val customers = AppState.customers

    // Mode memilih titik di peta (ketuk peta → isi form pelanggan)
    var picking by remember { mutableStateOf(false) }
    // Coordinates of the map tap in picking mode, as (lat, lon). A non-null value both draws the
    // yellow pin and opens the add dialog.
    var pending by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var editing by remember { mutableStateOf<CustomerPlace?>(null) }
    var confirmDelete by remember { mutableStateOf<CustomerPlace?>(null) }
    // A one-shot fly-to request for the map. It is set by card taps and the "Pusat" button, and
    // LeafletMap clears it through onFocused.
    var focusPin by remember { mutableStateOf<MapPin?>(null) }
    var query by remember { mutableStateOf("") }

    // Returns early with a toast when waNumber is blank. Otherwise it opens a wa.me link with
    // ACTION_VIEW, and any exception from startActivity, such as no app to handle it, becomes a
    // toast instead of a crash.
    fun openWhatsApp(context: Context, c: CustomerPlace) {
        val num = c.waNumber
        if (num.isBlank()) { AppState.toast("Nomor HP pelanggan belum diisi"); return }
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$num")))
        } catch (_: Exception) {
            AppState.toast("WhatsApp tidak terpasang di HP ini")
        }
    }

    // Keyed on a copy of the customers and on pending, so any edit (such as a rename or a new
    // coordinate) rebuilds the pins. The pending pin uses the fixed id "pending", which must not
    // clash with a customer id.
    val pins = remember(customers.toList(), pending) {
        buildList {
            customers.forEach { p ->
                if (p.hasLocation) add(MapPin(p.id, p.name, p.lat, p.lon, "#2E7D32"))
            }
            pending?.let { (la, lo) -> add(MapPin("pending", "Titik baru", la, lo, "#F9A825")) }
        }
    }

    // Garis tautan abu-abu pelanggan → ODC/ODP yang dipilih (jika keduanya punya koordinat)
    val hubNodes = AppState.fiberNodes.toList()
    // Keyed on copies of both lists plus pending, so moving a customer or node, or picking another
    // hub, redraws the links. Customers whose hubId matches no node are skipped.
    val links = remember(customers.toList(), hubNodes, pending) {
        // Looks up each customer's hubId in a map keyed by node id. A blank or stale hubId finds
        // no node, so that customer gets no line.
        val nodesById = AppState.fiberNodes.associateBy { it.id }
        buildList {
            customers.forEach { p ->
                val node = nodesById[p.hubId] ?: return@forEach
                if (p.hasLocation && node.hasLocation) add(
                    MapRoute("hub-${p.id}", "${p.name} → ${node.type.label} ${node.name}",
                        p.lat, p.lon, node.lat, node.lon, RouteColors.TAUTAN, "tautan")
                )
            }
        }
    }

    // An empty or blank query keeps every customer. Otherwise the match is case-insensitive on
    // name, phone, address or pppName, so "BUDI" finds "Budi". waNumber is not searched.
    val filtered = customers.filter {
        query.isBlank() ||
            it.name.contains(query, true) ||
            it.phone.contains(query, true) ||
            it.address.contains(query, true) ||
            it.pppName.contains(query, true)
    }

    Column(Modifier.fillMaxSize()) {
        // ── Peta tetap (sticky) di atas ──
        LeafletMap(
            pins = pins, modifier = Modifier.fillMaxWidth().height(300.dp),
            picking = picking, centerLat = MapMemory.lat, centerLon = MapMemory.lon,
            zoom = MapMemory.zoom,
            onPin = { la, lo -> pending = la to lo },
            focusPin = focusPin, onFocused = { focusPin = null },
            lines = links,
        )
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Toggles picking mode. Turning it off also clears pending, which removes the yellow
            // pin and closes an open add dialog.
            Button(onClick = {
                picking = !picking
                if (!picking) pending = null
            }, modifier = Modifier.weight(1f), shape = MaterialTheme.shapes.small) {
                Icon(Icons.Default.AddLocationAlt, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(if (picking) "Batal" else "Titik Baru")
            }
            // Flies to the remembered map position, not the device's location. The focus value is
            // reset through onFocused so the same target can be flown to again.
            OutlinedButton(onClick = {
                focusPin = MapPin("center", "Pusat", MapMemory.lat, MapMemory.lon, "#2E7D32")
            }, shape = MaterialTheme.shapes.small) {
                Icon(Icons.Default.MyLocation, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Pusat")
            }
        }
        // Shows a prompt until a point is tapped, then shows the chosen coordinates to five
        // decimals.
        if (picking) {
            val pend = pending
            Text(
                if (pend == null) "Ketuk peta pada lokasi rumah pelanggan…"
                else "Titik dipilih (${"%.5f".format(pend.first)}, ${"%.5f".format(pend.second)}) — isi form di bawah, lalu Simpan.",
                modifier = Modifier.padding(horizontal = 14.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }

        // ── Daftar bisa di-scroll ──
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Text("${customers.size} lokasi pelanggan", style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            item {
                OutlinedTextField(value = query, onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Cari pelanggan / no HP") },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    singleLine = true, shape = MaterialTheme.shapes.small)
            }
            // Tells an empty store apart from a query that matched nothing, so the message is
            // "Belum ada lokasi pelanggan." or "Tidak cocok.".
            if (filtered.isEmpty()) {
                item {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Spacer(Modifier.height(24.dp))
                        Icon(Icons.Default.MyLocation, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(6.dp))
                        Text(if (customers.isEmpty()) "Belum ada lokasi pelanggan." else "Tidak cocok.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // Rows are keyed by customer id, so ids must be unique; LazyColumn rejects duplicate
            // keys at runtime.
            items(filtered, key = { it.id }) { c ->
                OutlinedCard(
                    onClick = { if (c.hasLocation) focusPin = MapPin(c.id, c.name, c.lat, c.lon, "#2E7D32") },
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium, border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline)) {
                    Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(c.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (c.phone.isNotBlank())
                                Text(c.phone, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                            if (c.address.isNotBlank())
                                Text(c.address, style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            if (c.waNumber.isBlank())
                                Text("Belum ada nomor HP", style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.error)
                        }
                        // Disabled when waNumber is blank, so the blank-number toast in
                        // openWhatsApp is only reached if the button is somehow triggered anyway.
                        IconButton(onClick = { openWhatsApp(context, c) }, enabled = c.waNumber.isNotBlank()) {
                            Icon(Icons.AutoMirrored.Filled.Chat, "WhatsApp",
                                tint = if (c.waNumber.isNotBlank()) Color(0xFF25D366)
                                else MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        IconButton(onClick = { editing = c }) { Icon(Icons.Default.Edit, "Edit", tint = MaterialTheme.colorScheme.primary) }
                        IconButton(onClick = { confirmDelete = c }) { Icon(Icons.Default.Delete, "Hapus", tint = MaterialTheme.colorScheme.error) }
                    }
                }
            }
            item {
                Text("Lokasi tersimpan di HP ini. Klik pelanggan di daftar → peta terbang ke titik; tombol WhatsApp langsung membuka chat.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 16.dp))
            }
        }
    }

    // Dialog tambah (dari titik peta yang dipilih)
    pending?.let { (la, lo) ->
        if (editing == null) {
            // Takes a snapshot of the current nodes for the dropdown. The add dialog is shown only
            // while editing is null, so the two form dialogs never show at once.
            val nodes = AppState.fiberNodes.toList()
            CustomerFormDialog(title = "Pelanggan Baru", initial = null,
                lat = la, lon = lo, nodes = nodes,
                onDismiss = { pending = null; picking = false },
                onSave = { c ->
                    AppState.addCustomer(c)
                    pending = null; picking = false
                    AppState.toast("Lokasi ${c.name} disimpan")
                })
        }
    }
    // Dialog edit
    editing?.let { c ->
        val nodes = AppState.fiberNodes.toList()
        // Passes the customer's stored lat and lon, so editing keeps the location; only the add
        // flow sets new coordinates.
        CustomerFormDialog(title = "Edit Pelanggan", initial = c,
            lat = c.lat, lon = c.lon, nodes = nodes,
            onDismiss = { editing = null },
            onSave = { updated ->
                AppState.updateCustomer(updated)
                editing = null
                AppState.toast("Data ${updated.name} diperbarui")
            })
    }
    // Konfirmasi hapus
    confirmDelete?.let { c ->
        ConfirmDialog(
            title = "Hapus lokasi pelanggan?",
            message = "Titik \"${c.name}\" akan dihapus dari peta di HP ini.",
            onConfirm = {
                AppState.removeCustomer(c)
                confirmDelete = null
                AppState.toast("Lokasi dihapus")
            },
            onDismiss = { confirmDelete = null },
        )
    }
}

/**
 * Edits a customer form held in local state that is seeded from initial, or left blank when
 * initial is null. The hub choice is mapped from its display label back to a node id, and on save
 * the result is handed to onSave with trimmed text and the given lat and lon.
 */
@Composable
private fun CustomerFormDialog(title: String, initial: CustomerPlace?, lat: Double, lon: Double,
    nodes: List<FiberNode>, onDismiss: () -> Unit, onSave: (CustomerPlace) -> Unit) {
    // These fields are remembered without keys, so they are seeded only when the dialog first
    // enters composition. Reopening the dialog for another customer builds it anew from that
    // customer.
    var name by remember { mutableStateOf(initial?.name ?: "") }
    var phone by remember { mutableStateOf(initial?.phone ?: "") }
    var address by remember { mutableStateOf(initial?.address ?: "") }
    var note by remember { mutableStateOf(initial?.note ?: "") }
    var pppName by remember { mutableStateOf(initial?.pppName ?: "") }

    // Dropdown ODC/ODP. Nama bisa DUPLIKAT (mis. ODC "HOME" ada 2 kotak beda
    // lokasi) → diberi akhiran "(2)" agar bisa dibedakan & dipilih tepat.
    val (hubOptions, hubMap) = remember(nodes.size) {
        // Counts how often each "type name" base label has been seen. Worked example with three
        // nodes, two named HOME of the same type and one named A: the labels become "<type> HOME",
        // "<type> HOME (2)" and "<type> A", each mapped to its own node id.
        val count = mutableMapOf<String, Int>()
        val map = linkedMapOf<String, String>()           // label tampil → id
        // The "not connected" entry is always first, so hubOptions has at least one item and is
        // larger than one only when there is at least one node.
        val names = mutableListOf(BELUM_TERHUBUNG)
        nodes.forEach { n ->
            val base = "${n.type.label} ${n.name}"
            val idx = (count[base] ?: 0) + 1
            count[base] = idx
            val label = if (idx > 1) "$base ($idx)" else base
            map[label] = n.id
            names.add(label)
        }
        // Rebuilt only when the node count changes, since nodes.size is the only key.
        names.toList() to map
    }
    // Falls back to the "not connected" entry when initial is null or its hubId matches no label.
    // A new customer has a null hubId, which no id in hubMap equals, so the fallback applies.
    val initialHubLabel = remember(initial?.id, hubOptions.size) {
        hubOptions.firstOrNull { hubMap[it] == initial?.hubId } ?: BELUM_TERHUBUNG
    }
    // Seeded once from initialHubLabel. If hubOptions later changes size, hubLabel keeps its old
    // value and may name a label that is no longer in the map.
    var hubLabel by remember { mutableStateOf(initialHubLabel) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Koordinat: ${"%.5f".format(lat)}, ${"%.5f".format(lon)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                FormField("Nama pelanggan", name, { name = it })
                FormField("No HP (WhatsApp)", phone, { phone = it },
                    keyboardType = KeyboardType.Phone, placeholder = "0812…")
                FormField("Alamat / patokan", address, { address = it })
                FormField("Nama PPP (opsional)", pppName, { pppName = it })
                // Hidden when there are no nodes. hubLabel then stays at the "not connected"
                // entry, which hubMap does not contain, so saving writes an empty hubId.
                if (hubOptions.size > 1) {
                    DropdownField("Terhubung ke ODC/ODP", hubOptions, hubLabel,
                        { hubLabel = it })
                    Text("Di peta akan digambar garis dari pelanggan ke titik ini.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The Simpan button below is enabled only for a non-blank name. It copies initial,
                // or a new CustomerPlace when adding, so the fields it does not set keep their
                // values. A label missing from hubMap, including the "not connected" entry,
                // becomes an empty hubId.
                FormField("Catatan (opsional)", note, { note = it })
            }
        },
        confirmButton = {
            Button(onClick = {
                val base = initial ?: CustomerPlace(name = name)
                onSave(base.copy(name = name.trim(), phone = phone.trim(),
                    address = address.trim(), note = note.trim(),
                    lat = lat, lon = lon, pppName = pppName.trim(),
                    hubId = hubMap[hubLabel] ?: ""))
            }, enabled = name.isNotBlank()) { Text("Simpan") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
        shape = MaterialTheme.shapes.large,
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
    )
}
