/*
 * Shows an up-navigable list of three fixed, hard-coded Message entries through a
 * MessageArrayAdapter. fillList fills the adapter before it is attached as the list adapter.
 * refreshList refills it and then notifies the list.
 */
package com.elvetec.happywe.activities

import android.os.Bundle
import android.view.MenuItem
import com.elvetec.happywe.adapters.MessageArrayAdapter
import com.elvetec.happywe.models.Message
import com.elvetec.happywe.models.Message.MessageType
import nl.talvarix.happywe.R

class ActMessages : MyActionBarListActivity() {
    private lateinit var adapter: MessageArrayAdapter

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = MessageArrayAdapter(this, android.R.layout.simple_list_item_1)
        fillList()
        listAdapter = adapter
    }

    private fun fillList() {
        // Clearing first means repeated fills replace the entries rather than append duplicates.
        adapter.clear()

        // The mood update uses the constructor with only a title and type. The other two also
        // carry a second text line.
        val messages: List<Message> = listOf(
            Message(
                "Sanne heeft een reactie geplaatst",
                "Bij update: Gisteren bij mijn kinderen geverfd, erg gezellig",
                MessageType.REACTION
            ),
            Message("Daan heeft een update gedaan!", MessageType.MOOD_UPDATE),
            Message(
                "Er is een update beschikbaar!",
                "Klik hier om te updaten naar versie 1.2.1",
                MessageType.SERVER
            )
        )

        adapter.addAll(messages)
    }

    private fun refreshList() {
        fillList()
        adapter.notifyDataSetChanged()
        listView.refreshDrawableState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow simply finishes this screen, returning to whatever activity
        // lies beneath it.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
