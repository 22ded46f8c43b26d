package br.com.pritetec.inbox.ui.main

// The Tab/Shift+Tab stops: the project spaces, then open composer tabs, then open tool tabs.
object TabCycle {
    sealed interface Stop {
        data class Space(val space: MainSpace) : Stop
        data class Editor(val clientUuid: String) : Stop
        data class Tool(val kind: ToolKind) : Stop
    }

    fun stops(vm: MainViewModel): List<Stop> =
        MainSpace.available(vm.app.accounts.value).map { Stop.Space(it) } +
            vm.tabs.value.map { Stop.Editor(it.state.value.clientUuid) } +
            vm.tools.tabs.value.map { Stop.Tool(it.kind) }

    // Where keyboard focus *is* right now: the active tool tab, else the composer editor tab, else the
    // selected space.
    fun current(vm: MainViewModel): Stop? = vm.tools.active.value?.let { Stop.Tool(it) }
        ?: vm.composer.value?.let { Stop.Editor(it.state.value.clientUuid) }
        ?: MainSpace.current(vm.app.accounts.value, vm.space.chosen.value)?.let { Stop.Space(it) }

    // Step `delta` stops forward (+1, Tab) or back (-1, Shift+Tab), wrapping. A current stop that is no
    // longer listed counts as the first one.
    fun cycle(vm: MainViewModel, delta: Int) {
        val all = stops(vm)
        if (all.isEmpty()) return
        // indexOf gives -1 for a null or unlisted current stop; clamping turns that into 0.
        val i = all.indexOf(current(vm)).coerceAtLeast(0)
        // Kotlin's % keeps the dividend's sign, so adding size and taking % again maps negatives
        // into range: size 3, i 0, delta -1 gives (-1 + 3) % 3 = 2, the last stop.
        when (val next = all[((i + delta) % all.size + all.size) % all.size]) {
            is Stop.Space -> vm.space.select(next.space)
            is Stop.Editor -> vm.selectTab(next.clientUuid)
            is Stop.Tool -> vm.selectTool(next.kind)
        }
    }
}
