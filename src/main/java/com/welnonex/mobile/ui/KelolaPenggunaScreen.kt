/*
 * Shows the users from AppState.users as cards and lets the operator add, edit, deactivate or
 * delete them. KelolaPenggunaScreen holds three pieces of state that decide which dialog is open.
 * PenggunaCard sets that state through its edit and delete callbacks. PenggunaDialog collects
 * name, PIN and role and hands them back through onSimpan, and the screen then calls
 * AppState.tambahPengguna, ubahPengguna or hapusPengguna in a launched coroutine. The last
 * remaining admin cannot be deleted: the card menu and the confirmation dialog each check this
 * separately against the same snapshot of the user list.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.data.AppUser
import com.welnonex.mobile.ui.common.StatusBadge
import com.welnonex.mobile.ui.theme.Teal600
import com.welnonex.mobile.ui.theme.WarningAmber
import com.welnonex.mobile.ui.theme.SuccessGreen
import com.welnonex.mobile.util.UserRole

import kotlinx.coroutines.launch

/** Daftar pengguna yang bisa masuk ke aplikasi ini, dengan peran dan PIN masing-masing. */
@Composable
fun KelolaPenggunaScreen() {
    // Every AppState call below runs in a coroutine from this scope. The scope is tied to this
    // composition, so leaving the screen cancels any call still in flight.
    val scope = rememberCoroutineScope()
    // The list is copied on each composition, so the header count, the cards and both admin counts
    // all read the same snapshot.
    val daftar = AppState.users.toList()
    // Non-null means the edit dialog is open for that user; setting it back to null closes the
    // dialog.
    var dialogUbah by remember { mutableStateOf<AppUser?>(null) }
    var dialogTambah by remember { mutableStateOf(false) }
    // Holds the user awaiting delete confirmation; null means no confirmation dialog is shown.
    var hapusUser by remember { mutableStateOf<AppUser?>(null) }

    // The floating button only opens the add dialog. The 88 dp bottom content padding lets the
    // last card scroll above the button.
    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { dialogTambah = true },
                icon = { Icon(Icons.Default.PersonAdd, null) },
                text = { Text("Tambah pengguna") }
            )
        }
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 14.dp),
            contentPadding = PaddingValues(top = 6.dp, bottom = 88.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The count comes from the snapshot, so it matches the cards drawn below it.
            item {
                Text(
                    "${daftar.size} pengguna · hanya admin yang bisa mengubah pengaturan aplikasi",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(vertical = 4.dp)
                )
            }
            item {
                Text(
                    "Pengguna",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
            }
            // Keying by id keeps each card's remembered menu state attached to the same user when
            // the list changes; LazyColumn requires these ids to be unique. A non-admin is always
            // deletable. An admin is deletable only while more than one admin exists: with two
            // admins the count is 2, so both can be deleted; with one admin the count is 1, so its
            // delete item is disabled.
            items(daftar, key = { it.id }) { user ->
                PenggunaCard(
                    user = user,
                    bisaDihapus = user.role != UserRole.ADMIN || daftar.count { it.role == UserRole.ADMIN } > 1,
                    onEdit = { dialogUbah = user },
                    onHapus = { hapusUser = user }
                )
            }
            // Appears only after the two header items, and only when the snapshot has no users.
            if (daftar.isEmpty()) {
                item {
                    EmptyState("Belum ada pengguna", Icons.Default.PersonOff,
                        "Tambah kasir untuk mulai berjualan.")
                }
            }
        }
    }

    if (dialogTambah) {
        PenggunaDialog(
            judul = "Tambah Pengguna",
            awal = null,
            onDismiss = { dialogTambah = false },
            onSimpan = { nama, pin, peran ->
                scope.launch {
                    // Same ordering as editing: the add dialog closes only once tambahPengguna has
                    // accepted the user; a refusal or a failed save shows its reason and keeps the
                    // dialog open.
                    val (ok, pesan) = runCatching { AppState.tambahPengguna(nama, pin, peran) }
                        .getOrElse { false to (it.message ?: "Gagal menyimpan pengguna") }
                    // pesan is used only when ok is false; on success it is ignored.
                    if (ok) dialogTambah = false else AppState.toast(pesan)
                }
            }
        )
    }

    // awal = user pre-fills the name, role and active flag. The PIN field still starts empty.
    dialogUbah?.let { user ->
        PenggunaDialog(
            judul = "Ubah Pengguna",
            awal = user,
            onDismiss = { dialogUbah = null },
            onSimpan = { nama, pin, peran ->
                scope.launch {
                    // An empty PIN keeps the old one. The dialog closes only once the update is
                    // accepted; a refusal or a failed save shows its reason and keeps the dialog
                    // open.
                    val (ok, pesan) = runCatching { AppState.ubahPengguna(user.id, nama, pin.ifBlank { null }, peran) }
                        .getOrElse { false to (it.message ?: "Gagal menyimpan pengguna") }
                    if (ok) dialogUbah = null else AppState.toast(pesan)
                }
            },
            onAktifChange = { aktif ->
                scope.launch {
                    // The active flag is saved as soon as it is toggled, separately from Perbarui,
                    // and the dialog stays open. Only an exception produces a toast here; the
                    // returned value is not inspected.
                    runCatching { AppState.ubahPengguna(user.id, aktif = aktif) }
                        .onFailure { AppState.toast(it.message ?: "Gagal menyimpan pengguna") }
                }
            }
        )
    }

    hapusUser?.let { user ->
        val adminLain = daftar.count { it.role == UserRole.ADMIN && it.id != user.id }
        // Confirming clears hapusUser before the delete is launched, so the dialog closes without
        // waiting for hapusPengguna. Its result is not checked.
        AlertDialog(
            onDismissRequest = { hapusUser = null },
            title = { Text("Hapus Pengguna") },
            text = {
                Text(
                    if (user.role == UserRole.ADMIN && adminLain == 0)
                        "Ini admin terakhir — tidak bisa dihapus supaya pengaturan aplikasi tetap bisa dibuka."
                    else
                        "Hapus \"${user.nama}\"? Riwayat penjualan yang sudah dicatat tetap ada, hanya akun ini yang hilang."
                )
            },
            confirmButton = {
                TextButton(
                    enabled = user.role != UserRole.ADMIN || adminLain > 0,
                    onClick = {
                        hapusUser = null
                        scope.launch { AppState.hapusPengguna(user.id) }
                    }
                ) { Text("Hapus") }
            },
            dismissButton = { TextButton(onClick = { hapusUser = null }) { Text("Batal") } }
        )
    }
}

/**
 * Both tapping the card and choosing the first menu item call onEdit. The delete item is the only
 * action gated by bisaDihapus.
 */
@Composable
private fun PenggunaCard(
    user: AppUser,
    bisaDihapus: Boolean,
    onEdit: () -> Unit,
    onHapus: () -> Unit
) {
    // Whether this card's overflow menu is expanded; the item key keeps it tied to one user.
    var menu by remember { mutableStateOf(false) }
    Card(
        onClick = onEdit,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        elevation = CardDefaults.cardElevation(0.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A tinted square that shows the admin icon for ADMIN and the person icon for every
            // other role.
            Box(
                Modifier.size(34.dp)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                        RoundedCornerShape(11.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    if (user.role == UserRole.ADMIN) Icons.Default.AdminPanelSettings
                    else Icons.Default.Person,
                    null, Modifier.size(19.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            Spacer(Modifier.width(11.dp))
            // weight(1f) gives the text column the remaining width, which keeps the menu button at
            // the row's end and makes long names ellipsize instead of pushing it off.
            Column(Modifier.weight(1f)) {
                Text(user.nama, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text(user.role.deskripsi,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The role badge is always shown; the other two badges are added only when
                    // their conditions hold.
                    StatusBadge(user.role.label, Teal600)
                    if (!user.aktif) {
                        Spacer(Modifier.width(5.dp))
                        StatusBadge("NONAKTIF", WarningAmber)
                    }
                    // The owner badge depends on the literal id "owner", not on the role, so it
                    // can appear next to any role label.
                    if (user.id == "owner") {
                        Spacer(Modifier.width(5.dp))
                        StatusBadge("PEMILIK", SuccessGreen)
                    }
                }
            }
            Box {
                IconButton(onClick = { menu = true }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.MoreVert, "Menu",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The menu is anchored to the enclosing Box, so it opens at the overflow button.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = { Text("Ubah / ganti PIN") },
                        leadingIcon = { Icon(Icons.Default.EditNote, null) },
                        onClick = { menu = false; onEdit() }
                    )
                    // Editing stays available for everyone; only deletion follows bisaDihapus.
                    DropdownMenuItem(
                        text = { Text("Hapus") },
                        leadingIcon = { Icon(Icons.Default.Delete, null) },
                        enabled = bisaDihapus,
                        onClick = { menu = false; onHapus() }
                    )
                }
            }
        }
    }
}

/**
 * One dialog serves both cases: awal == null means adding, otherwise editing awal. The remember
 * calls have no keys, so fields are initialised once while the dialog stays composed. Closing
 * removes the dialog from composition, so reopening starts from awal again. When onAktifChange is
 * null, the activation row is hidden.
 */
@Composable
private fun PenggunaDialog(
    judul: String,
    awal: AppUser?,
    onDismiss: () -> Unit,
    onSimpan: (nama: String, pin: String, peran: UserRole) -> Unit,
    onAktifChange: ((Boolean) -> Unit)? = null
) {
    var nama by remember { mutableStateOf(awal?.nama.orEmpty()) }
    // The PIN starts empty even when editing, so the stored PIN is never shown. Leaving it empty
    // is how the edit path keeps the old PIN.
    var pin by remember { mutableStateOf("") }
    var konfirmasi by remember { mutableStateOf("") }
    var peran by remember { mutableStateOf(awal?.role ?: UserRole.KASIR) }
    var aktif by remember { mutableStateOf(awal?.aktif ?: true) }

    // Saat mengubah akun lama, PIN boleh dikosongkan (= tidak diganti).
    val ganti = pin.isNotBlank()
    // An empty PIN always passes. Otherwise it must equal the confirmation: with pin "1234" and
    // konfirmasi "123" this is false, so the error text shows and the save button is disabled.
    // Clearing the PIN makes the check pass again even if a stale confirmation remains.
    val cocok = !ganti || pin == konfirmasi
    // Saving passes name, PIN and role exactly as typed, without trimming. The active flag is not
    // part of onSimpan; it reaches the caller only through onAktifChange. Dismissing calls
    // onDismiss only, but any activation toggle has already been sent by then.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(judul) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = nama, onValueChange = { nama = it },
                    label = { Text("Nama") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                    label = { Text(if (awal == null) "PIN" else "PIN baru") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
                // The confirmation field exists only while a PIN is typed, so an unchanged PIN on
                // edit needs no confirmation.
                if (ganti) {
                    OutlinedTextField(
                        value = konfirmasi,
                        onValueChange = { konfirmasi = it.filter(Char::isDigit).take(8) },
                        label = { Text("Ulangi PIN") },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                        isError = !cocok,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                    if (!cocok) Text("PIN belum sama",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
                Text("Peran", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // One button per UserRole entry, in declaration order. The selected role gets
                    // filled button colours; the others get outlined colours.
                    UserRole.entries.forEach { pilihan ->
                        val selected = peran == pilihan
                        Button(
                            onClick = { peran = pilihan },
                            colors = if (selected) ButtonDefaults.buttonColors()
                                     else ButtonDefaults.outlinedButtonColors(),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                        ) { Text(pilihan.label) }
                    }
                }
                // Redrawn whenever the selection changes, so it always describes the role that
                // will be saved.
                Text(peran.deskripsi, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                if (onAktifChange != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (aktif) "Akun aktif" else "Akun dinonaktifkan",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium)
                        // The local flag is flipped first, and the new value goes straight to
                        // onAktifChange, without waiting for Perbarui.
                        TextButton(onClick = { aktif = !aktif; onAktifChange(aktif) }) {
                            Text(if (aktif) "Nonaktifkan" else "Aktifkan")
                        }
                    }
                }
                if (awal != null) {
                    Text("Kosongkan PIN kalau tidak ingin menggantinya.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSimpan(nama, pin, peran) },
                enabled = cocok && nama.isNotBlank()
            ) { Text(if (awal == null) "Simpan" else "Perbarui") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } }
    )
}
